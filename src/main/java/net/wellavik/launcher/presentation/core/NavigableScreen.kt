package net.wellavik.launcher.presentation.core

import android.webkit.WebView
import net.wellavik.navigation_structure.interfaces.NavigationScreen

/**
 * A navigation screen that shows pages: the main screen loads URLs in it.
 *
 * Callers read the web view and its model both as properties and through getters
 * ([WebScreen.getWebView], [WebScreen.getWebViewModel]); the properties have the wider types, so
 * both forms stand side by side on one screen.
 */
interface NavigableScreen : NavigationScreen, WebViewModelOwner {
    val webView: WebView?

    fun loadUrl(url: String)
}
