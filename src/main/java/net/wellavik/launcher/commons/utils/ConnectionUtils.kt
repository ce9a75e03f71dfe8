package net.wellavik.launcher.commons.utils

import android.webkit.WebView
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.environment.providers.EnvironmentUrls

object ConnectionUtils {

    /**
     * Keeps the connection type in a cookie of the app's domain, so the pages that [webView] opens
     * by themselves send it too.
     */
    fun setConnection(webView: WebView, connectionType: String) {
        CookieStore.setCookie(EnvironmentUrls.domain, ConnectionAware.CONNECTION_TYPE_HEADER, connectionType)
    }

    fun setConnectionType(webView: WebView, connectionType: String) = setConnection(webView, connectionType)
}
