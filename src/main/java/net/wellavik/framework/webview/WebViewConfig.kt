package net.wellavik.framework.webview

import android.graphics.Bitmap
import android.webkit.WebView

/**
 * Listener of a [ConfigurableWebView]'s page events.
 */
interface WebViewConfig {
    fun onPageFinished(view: WebView?, url: String)
    fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?)
    fun onLoadResource(view: WebView?, url: String)
    fun onUrlChanged(view: WebView?, url: String)
    fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean
    fun onError(view: WebView?, url: String?) {}
    fun onReceivedTitle(view: WebView?, title: String?) {}
}
