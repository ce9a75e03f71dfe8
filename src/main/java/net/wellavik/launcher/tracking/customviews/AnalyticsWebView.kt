/*
 * Loads a tracking page from the environment's web base URL and sends tracking events into it as
 * evaluated script. Calls to track start the first load when needed and park events in
 * pendingEvents until the page-finished callback flushes them in arrival order. The view registers
 * itself as its own event listener, which is how that callback reaches it.
 */
package net.wellavik.launcher.tracking.customviews

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.Toast
import net.wellavik.framework.webview.ConfigurableWebView
import net.wellavik.framework.webview.WebViewConfig
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.environment.providers.EnvironmentUrls

class AnalyticsWebView(context: Context) : ConfigurableWebView(context),
    WebViewConfig {

    val pendingEvents = mutableListOf<String>()

    init {
        this.setOnWebViewEventListener(this)
        setupWebView(false)
    }

    fun sendEvent(eventName: String) {
        evaluateScript(eventName)
        if (FeatureFlags.isDebugBuild()) {
            Toast.makeText(context, "Tracking to Analytics: $eventName", Toast.LENGTH_LONG).show()
        }
    }

    fun track(event: String) {
        // Starting the load here lets the first tracked event start the tracking page if nothing
        // has started it yet.
        if (!isInitialLoadStarted()) {
            startInitialLoad()
        }
        // Events are queued until the tracking page has finished loading
        if (isPageFinished()) {
            sendEvent(event)
        } else {
            pendingEvents.add(event)
        }
    }

    fun flushPendingEvents() {
        for (eventName in pendingEvents) {
            sendEvent(eventName)
        }
        // The list is cleared only after the loop, because removing items while iterating over it
        // would throw a ConcurrentModificationException.
        pendingEvents.clear()
    }

    override fun configure() {

    }

    override fun onPageFinished(view: WebView?, url: String) {
        flushPendingEvents()
    }

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) { }

    override fun onLoadResource(view: WebView?, url: String) { }

    override fun onUrlChanged(view: WebView?, url: String) { }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return false
    }

    override fun getInitialUrl(): String {
        return EnvironmentUrls.webBaseUrl + "/app-tracking.php"
    }
}
