/*
 * Base Android WebView that turns on JavaScript, DOM storage, databases and geolocation, and
 * passes page, title, error and file-chooser events to an optional WebViewConfig listener.
 * Subclasses supply configure() and getInitialUrl(). setupWebView applies the settings, sets the
 * connection, runs configure, installs both clients and can then start the initial load through
 * the ConnectionAware loadUrl. Requests for paths under /assets/fonts/ are served by
 * AssetFontLoader. Location is offered only to the cookie domain and its subdomains. The clients
 * read the listener field when each callback fires, so the listener can be set before or after
 * setup.
 */
package net.wellavik.framework.webview

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.framework.network.NetworkAware
import net.wellavik.launcher.commons.utils.AssetFontLoader
import net.wellavik.launcher.commons.utils.ConnectionUtils
import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * Enhanced base WebView with lifecycle and config hooks.
 */
abstract class ConfigurableWebView(context: Context) : WebView(context), ConnectionAware, NetworkAware {

    /**
     * Null means each callback does only the platform default.
     */
    private var listener: WebViewConfig? = null
    /**
     * Both flags only ever change to true in this class. pageFinished stays true after the first
     * page finishes, even during later navigations.
     */
    private var initialLoadStarted = false
    private var pageFinished = false

    /**
     * Configure the WebView programmatically.
     * @param loadInitial whether to trigger initial loadUrl
     */
     fun setupWebView(loadInitial: Boolean = true) {
        // Turns on remote debugging only in debuggable builds.
        enableDebugging()

        with(settings) {
            setGeolocationEnabled(true)
            setGeolocationDatabasePath(context.filesDir.path)
            javaScriptEnabled = true
            // Compatibility mode lets the platform decide which insecure subresources may load on
            // a secure page, instead of blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            domStorageEnabled = true

            databaseEnabled = true
            // getDir creates the private directory if it does not exist.
            val databasePath = context.getDir("database", Context.MODE_PRIVATE).path
            setDatabasePath(databasePath)
        }

        // The connection is set before configure runs and set again on each navigation the client
        // sees.
        ConnectionUtils.setConnection(this, getConnectionType())
        // configure runs after the base settings, so a subclass can change them. It runs before
        // both clients are installed, so any client set here is replaced.
        configure()

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String) {
                super.onPageFinished(view, url)
                // The flag is set before the listener is notified, so the listener already sees
                // isPageFinished() as true.
                pageFinished = true
                listener?.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener?.onPageStarted(view, url, favicon)
            }

            // This and the other two error callbacks report the view's current URL, not the URL of
            // the request that failed. Failing subresources are reported this way too.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                listener?.onError(view, view?.url)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                listener?.onError(view, view?.url)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The default handling cancels the load, so the listener is told after the page
                // has been refused.
                super.onReceivedSslError(view, handler, error)
                listener?.onError(view, view?.url)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // A null request turns into the text "null" here, which is why the null check
                // comes before the path check.
                val url = request?.url.toString()
                return if (request != null && url.contains("/assets/fonts/")) {
                    // If the loader returns null, the WebView fetches the font itself.
                    AssetFontLoader.loadFont(context, request.url)
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }

            // Returns false when there is no listener, so the WebView loads the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: String?): Boolean {
                view?.let { ConnectionUtils.setConnection(it, getConnectionType()) }
                return listener?.shouldOverrideUrlLoading(view, request) ?: false
            }
        }

        webChromeClient = createChromeClient()

        // The initial load starts last, so the first page events reach the clients installed
        // above.
        if (loadInitial) startInitialLoad()
    }

    /**
     * Called during [setupWebView] to apply subclass-specific configuration.
     */
    abstract fun configure()

    /**
     * The URL to load when calling [setupWebView] with [loadInitial] = true.
     */
    abstract fun getInitialUrl(): String

    /**
     * Sets up WebChromeClient with custom behavior.
     */
    fun createChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                listener?.onReceivedTitle(view, title)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Only the app's own pages (its domain and subdomains) get the location
                val host = Uri.parse(origin).host.orEmpty()
                val domain = EnvironmentUrls.getCookieDomain()
                callback(origin, host == domain || host.endsWith(".$domain"), false)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            /**
             * If this returns true, the listener must pass a result to the callback (null to
             * cancel) before another chooser can open.
             */
            override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>, params: FileChooserParams?): Boolean =
                listener?.onShowFileChooser(callback) ?: false
        }
    }

    /**
     * Starts the initial load using [getInitialUrl].
     */
    fun startInitialLoad() {
        // The flag is set before loading begins, so it stays true even if the load fails.
        initialLoadStarted = true
        loadUrl(this, getInitialUrl())
    }

    /**
     * Loads a URL through the [ConnectionAware] default implementation.
     */
    override fun loadUrl(webView: WebView, url: String) {
        super<ConnectionAware>.loadUrl(webView, url)
    }

    override fun getConnectionType(): String = super<ConnectionAware>.getConnectionType()

    /**
     * Registers a listener for WebView events.
     */
    fun setOnWebViewEventListener(listener: WebViewConfig?) {
        // Replacing or clearing the listener changes only callbacks that fire afterward.
        this.listener = listener
    }

    /**
     * Evaluate JavaScript.
     */
    fun evaluateScript(javascript: String) {
        // The script result is discarded. Like other WebView calls, this must run on the thread
        // that created the view.
        this@ConfigurableWebView.evaluateJavascript(javascript, null)
    }

    fun isInitialLoadStarted(): Boolean = initialLoadStarted
    fun isPageFinished(): Boolean = pageFinished

    private fun enableDebugging() {
        // setWebContentsDebuggingEnabled is static, so it applies to every WebView in the process,
        // not only this one.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }
}
