/*
 * Contract for the providers screen's retry, offline, loading and notice states; setLoading
 * declares IllegalAccessException for Java callers.
 */
package net.wellavik.launcher.presentation.screens.providers

interface ProvidersStateView {

    fun showRetry()
    fun hideRetry()

    fun showOffline()
    fun hideOffline()

    @Throws(IllegalAccessException::class)
    fun setLoading(show: Boolean, groupId: String, )

    fun hideAll()
    fun showNotice(message: String)

}
