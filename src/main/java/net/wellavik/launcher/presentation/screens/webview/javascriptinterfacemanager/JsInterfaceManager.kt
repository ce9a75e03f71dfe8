package net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import net.wellavik.planner.lib.legacy.LegacyBridge
import org.json.JSONObject

/**
 * The JavaScript bridge of a web screen (also called JavascriptInterfaceManager): the page reaches
 * it as `window.Android` and each call is handed to [listener] on the main thread. The listener
 * answers the LINKING and JAVASCRIPT actions through [openLinking] and [executeJavascript], which
 * act on [webView]. The manager keeps what the page left for later: the floating button's image
 * and data, and a callback waiting for its data.
 */
class JsInterfaceManager(private val webView: WebView, private val listener: LegacyBridge?) {

    private val mainThread = Handler(Looper.getMainLooper())
    private var stringImageUrl: String? = null
    private var data: String? = null
    private var pendingCallback: String? = null
    private var pendingData: String? = null

    fun getStringImageUrl(): String? = stringImageUrl

    fun getData(): String? = data

    fun getPendingCallback(): String? = pendingCallback

    fun getPendingData(): String? = pendingData

    /** Opens [body], a URL, with the HTTP [headers] given as a JSON object. */
    @Suppress("UNUSED_PARAMETER")
    fun openLinking(action: String?, body: String?, headers: String?) {
        if (body.isNullOrEmpty()) return
        val map = mutableMapOf<String, String>()
        headers?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }?.let { json ->
            json.keys().forEach { key -> map[key] = json.optString(key) }
        }
        mainThread.post { webView.loadUrl(body, map) }
    }

    fun openNavbarLinking(action: String?, body: String?, headers: String?) = openLinking(action, body, headers)

    /** Runs [text], a script, in the page. */
    @Suppress("UNUSED_PARAMETER")
    fun executeJavascript(operation: String?, text: String?, selfTab: String?) {
        if (text.isNullOrEmpty()) return
        mainThread.post { webView.evaluateJavascript(text, null) }
    }

    fun executeNavbarJavascript(operation: String?, text: String?, selfTab: String?) =
        executeJavascript(operation, text, selfTab)

    // Page calls

    @JavascriptInterface
    fun loadWebPage(action: String?, body: String?, headers: String?, isSameView: Boolean) =
        toListener { loadWebPage(action, body, headers, isSameView, this@JsInterfaceManager) }

    /**
     * For the SHOW_FLOATING_BUTTON and HIDE_FLOATING_BUTTON operations, [text] is the button's
     * image URL and [selfTab] its data.
     */
    @JavascriptInterface
    fun loadJavascriptPage(operation: String?, text: String?, selfTab: String?, shouldReload: Boolean) {
        if (operation == "SHOW_FLOATING_BUTTON" || operation == "HIDE_FLOATING_BUTTON") {
            stringImageUrl = text
            data = selfTab
        }
        toListener { loadJavascriptPage(operation, text, selfTab, shouldReload, this@JsInterfaceManager) }
    }

    /** Leaves [callback] to be run with [data] when the main screen resumes. */
    @JavascriptInterface
    fun setPendingCallback(callback: String?, data: String?) {
        pendingCallback = callback
        pendingData = data
    }

    @JavascriptInterface
    fun showNotification(type: String?, data: String?, position: Int) =
        toListener { showNotification(type, data, position) }

    @JavascriptInterface
    fun showMessage(message: String?) = toListener { showMessage(message) }

    @JavascriptInterface
    fun openWebView(id: String, value: Boolean) = toListener { openWebView(id, value) }

    @JavascriptInterface
    fun openGuestList() = toListener { openGuestList() }

    @JavascriptInterface
    fun showCreateDiscussionDialog(json: String?) = toListener { showCreateDiscussionDialog(json) }

    @JavascriptInterface
    fun showContactImporterDialog() = toListener { showContactImporterDialog() }

    @JavascriptInterface
    fun selectTab(position: Int) = toListener { selectTab(position) }

    @JavascriptInterface
    fun onMainTabSelectedIndex(index: Int) = toListener { onMainTabSelectedIndex(index) }

    @JavascriptInterface
    fun reloadMenu() = toListener { reloadMenu() }

    @JavascriptInterface
    fun dismissDialog() = toListener { dismissDialog() }

    @JavascriptInterface
    fun notifyView() = toListener { notifyView() }

    @JavascriptInterface
    fun setAppVersion(appVersion: String) = toListener { setAppVersion(appVersion) }

    @JavascriptInterface
    fun onLinksLayerShowed(action: String) = toListener { onLinksLayerShowed(action) }

    @JavascriptInterface
    fun finishActivity() = toListener { finishActivity() }

    @JavascriptInterface
    fun isLegacyUser(): Boolean = listener?.isLegacyUser() == true

    private fun toListener(call: LegacyBridge.() -> Unit) {
        val listener = listener ?: return
        mainThread.post { listener.call() }
    }
}
