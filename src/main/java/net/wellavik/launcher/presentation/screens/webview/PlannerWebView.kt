package net.wellavik.launcher.presentation.screens.webview

import android.content.Context
import net.wellavik.framework.webview.ConfigurableWebView
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.planner.lib.legacy.LegacyBridge

/**
 * The web view of the app's web screens: it starts on [initialUrl] and gives its page the
 * [JsInterfaceManager] bridge to [listener].
 */
class PlannerWebView(
    context: Context,
    listener: LegacyBridge?,
    private val initialUrl: String,
) : ConfigurableWebView(context) {

    val jsInterfaceManager = JsInterfaceManager(this, listener)

    init {
        setupWebView()
    }

    override fun configure() {
        addJavascriptInterface(jsInterfaceManager, JS_INTERFACE)
    }

    override fun getInitialUrl(): String = initialUrl

    fun runJavascript(javascript: String?) {
        if (!javascript.isNullOrEmpty()) evaluateJavascript(javascript, null)
    }

    /** Runs the page's function named [callback]. */
    fun runCallback(callback: String?) {
        if (!callback.isNullOrEmpty()) runJavascript("$callback()")
    }

    /** Tells the view that the content at [url] changed: it reloads when it shows that URL. */
    fun notifyUrl(url: String?) {
        if (!url.isNullOrEmpty() && url == this.url) reload()
    }

    companion object {
        const val JS_INTERFACE = "Android"
    }
}
