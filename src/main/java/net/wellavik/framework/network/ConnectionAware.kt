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
