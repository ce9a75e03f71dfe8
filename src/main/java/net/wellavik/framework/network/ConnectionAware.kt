package net.wellavik.framework.network

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import net.wellavik.launcher.MainApplication

/**
 * Loads web pages telling the web host which connection the app is on; as a [NetworkConfig] it
 * tells the API clients the same.
 */
interface ConnectionAware : NetworkConfig {

    fun loadUrl(webView: WebView, url: String) {
        webView.loadUrl(url, mapOf(CONNECTION_TYPE_HEADER to getConnectionType()))
    }

    /**
     * Loads [url] in [webView] when there are both.
     */
    fun loadUrlInWebView(webView: WebView?, url: String?) {
        if (webView != null && url != null) {
            loadUrl(webView, url)
        }
    }

    /**
     * Loads [url] in [webView], or [fallbackUrl] when [url] is null.
     */
    fun loadUrlFromWebView(webView: WebView?, url: String?, fallbackUrl: String) {
        loadUrlInWebView(webView, url ?: fallbackUrl.takeIf { it.isNotEmpty() })
    }

    /**
     * Loads [url] in [webView] unless the web view already shows it ([currentUrl]).
     */
    fun loadInWebView(webView: WebView?, url: String?, currentUrl: String) {
        if (url != currentUrl) {
            loadUrlInWebView(webView, url)
        }
    }

    /**
     * Loads [webView]'s page at [url] again, so the web host learns the connection type anew.
     */
    fun reloadWebView(webView: WebView?, url: String?) {
        loadUrlInWebView(webView, url)
    }

    /**
     * Has the page refresh itself by script while [webView] still shows [url] ([currentUrl] is
     * its URL now); once it shows another page, [url] is loaded again.
     */
    fun runJsCallback(webView: WebView?, url: String?, currentUrl: String?) {
        if (webView != null && url != null && url == currentUrl) {
            webView.evaluateJavascript("window.location.reload();", null)
        } else {
            loadUrlInWebView(webView, url)
        }
    }

    /**
     * "wifi", "mobile" or "none".
     */
    override fun getConnectionType(): String {
        val manager = MainApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        return when {
            network == null || !network.isConnected -> "none"
            network.type == ConnectivityManager.TYPE_WIFI -> "wifi"
            else -> "mobile"
        }
    }

    companion object {
        const val CONNECTION_TYPE_HEADER = "x-app-connection-type"
    }
}
