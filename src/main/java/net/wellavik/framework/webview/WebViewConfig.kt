package net.wellavik.framework.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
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
    /** A page's file input wants files; true when [callback] will be answered. */
    fun onShowFileChooser(callback: ValueCallback<Array<Uri>>): Boolean = false
}
