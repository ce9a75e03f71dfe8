package net.wellavik.launcher.presentation.core

/**
 * A fragment that shows a web page.
 */
interface WebFragment : WebViewContainer {
    /** Loads its page again. */
    fun reload()
}
