package net.wellavik.launcher.presentation.core

import android.webkit.WebView
import net.wellavik.framework.webview.ConfigurableWebView
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager

/**
 * The page side of a web screen: what it loads, reloads and runs in its web view, and the actions
 * of its page. A URL given before the screen has its web view is loaded when the view is made.
 * The plain web screen has no header, banner, menu or notification view of its own, so the calls
 * about those leave the page as it is.
 */
class WebViewModel(private val screen: WebViewFragment) : WebViewModelContract {

    /** The screen's options that depend on its page. */
    class PageConfig(private val pullHeader: String?) {
        /** The title shown while pulling the page to refresh it; null when it can't be pulled. */
        fun getPullHeader(): String? = pullHeader
    }

    override var isActive = false
    private var loadedUrl: String? = null
    private var connectionError = false

    private val webView: ConfigurableWebView?
        get() = screen.getWebView()

    override fun loadUrl(url: String) {
        loadedUrl = url
        connectionError = false
        webView?.let { it.loadUrl(it, url) }
    }

    fun loadInitialUrl() = loadUrl(getPageUrl())

    /** The URL a newly made web view starts on: the one last asked for, else the page. */
    fun initialUrl(): String = loadedUrl ?: getPageUrl().also { loadedUrl = it }

    /** The last URL this model was asked to load. */
    fun getLoadedUrl(): String? = loadedUrl

    fun getPageUrl(): String = screen.pageUrl

    fun getCurrentUrl(): String? = webView?.url ?: loadedUrl

    /** Whether [webView] has finished loading [url]. */
    fun isLoaded(url: String?, webView: WebView?): Boolean =
        url != null && webView?.url == url && (webView as? ConfigurableWebView)?.isPageFinished() == true

    fun reload() {
        connectionError = false
        webView?.reload()
    }

    override fun openLogin() = loadUrl(EnvironmentUrls.loginUrl)

    /** The page's LINKING action: [body] is the URL to open. */
    fun handleLinking(body: String?) {
        body?.takeIf { it.isNotBlank() }?.let(::loadUrl)
    }

    override fun runJavascript(javascript: String) {
        screen.getWebView()?.runJavascript(javascript)
    }

    fun evaluateJavascript(javascript: String) = runJavascript(javascript)

    fun getJsInterfaceManager(): JsInterfaceManager? = screen.getWebView()?.jsInterfaceManager

    fun getJavascriptInterfaceManager(): JsInterfaceManager? = getJsInterfaceManager()

    fun showLoadingOverlay(enabled: Boolean) = screen.setLoadingVisible(enabled)

    fun getPageConfig() = PageConfig(screen.getPullHeader())

    /** Marks that the page could not be loaded; [dismissConnectionError] then loads it again. */
    fun onConnectionError() {
        connectionError = true
    }

    override fun dismissConnectionError() {
        if (connectionError) reload()
    }

    fun onShown() {
        isActive = true
        screen.resumeScreen()
    }

    fun onHidden() {
        isActive = false
        screen.pauseScreen()
    }

    /** Applies the shown state to the web view again. */
    fun updateState() = if (isActive) screen.resumeScreen() else screen.pauseScreen()

    /** Redraws the web view, without asking the root for another layout pass. */
    fun refreshLayout() {
        webView?.invalidate()
    }

    /** Stops the page; the screen is no longer the active one. */
    fun close() {
        isActive = false
        webView?.stopLoading()
    }

    override fun onHeaderOffset(offset: Float) {}

    @Suppress("UNUSED_PARAMETER")
    fun setBanner(first: String, second: String) {}

    @Suppress("UNUSED_PARAMETER")
    fun updateNotification(data: String?) {}

    fun isMenuVisible(): Boolean = false

    fun hideMenu() {}
}
