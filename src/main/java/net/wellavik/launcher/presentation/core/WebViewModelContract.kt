package net.wellavik.launcher.presentation.core

/**
 * What the main screen asks of a screen's web view model through [WebViewModelOwner.webViewModel].
 */
interface WebViewModelContract {
    /** Whether its screen is the one shown. */
    var isActive: Boolean

    fun loadUrl(url: String)

    fun openLogin()

    fun runJavascript(javascript: String)

    fun onHeaderOffset(offset: Float)

    fun dismissConnectionError()
}
