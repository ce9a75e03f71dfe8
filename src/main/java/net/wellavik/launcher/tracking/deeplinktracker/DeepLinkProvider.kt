/*
 * Callback that a deep link tracker invokes when it starts tracking a matching link.
 */
package net.wellavik.launcher.tracking.deeplinktracker

interface DeepLinkProvider {
    fun onDeepLinkTracked()
}
