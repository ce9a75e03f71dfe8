package net.wellavik.launcher.presentation.customviews.login

import android.app.Activity
import android.content.Context
import net.wellavik.framework.webview.ConfigurableWebView
import net.wellavik.framework.webview.WebViewConfig
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.webview.javascriptinterface.classes.JsBindingTarget

/**
 * Web view of the login page. The page reaches the app through [JS_INTERFACE]; when it reports
 * the user's session, [onUserHasLoggedListener] runs (once, see [LoginBridge]).
 */
@Suppress("UNUSED_PARAMETER")
class LoginWebView(
    context: Context,
    activity: Activity,
    onUserHasLoggedListener: () -> Unit,
    webViewConfig: WebViewConfig,
    onLoginStartedListener: (() -> Unit)?,
    onLoginUrlListener: ((String) -> Unit)?,
    onLoginFailedListener: (() -> Unit)?,
    onUrlLoadedListener: ((String) -> Unit)?,
    autoLoad: Boolean,
    onUrlChangeListener: ((url: String) -> Unit)?,
) : ConfigurableWebView(context), LoginBridge {

    override var userHasLoggedInformed = false

    /**
     * Receives the JSON of the page's native tracking calls; nothing is tracked while it is null.
     */
    override var onTrackNative: ((String) -> Unit)? = null

    private val bindingTarget = JsBindingTarget(onUserHasLoggedListener)

    init {
        setOnWebViewEventListener(webViewConfig)
        setupWebView(autoLoad)
    }

    override fun configure() {
        bindingTarget.setUpBindings()
        addJavascriptInterface(bindingTarget, JS_INTERFACE)
    }

    override fun getInitialUrl(): String = EnvironmentUrls.loginUrl

    fun pause() = onPause()

    fun resume() = onResume()

    fun stop() = stopLoading()

    companion object {
        const val JS_INTERFACE = "Android"
    }
}
