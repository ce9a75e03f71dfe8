package net.wellavik.launcher.presentation.core

/**
 * A web screen of the deep navigation, with the web history of its page.
 */
interface Screen : WebScreen {
    /** The model that handles the page's actions (the same as [getWebViewModel]). */
    fun getWebViewScreen(): WebViewModel?

    fun setActive(active: Boolean)

    fun canGoBack(): Boolean

    fun goBack()
}
