package net.wellavik.launcher.presentation.screens.webview.javascriptinterface.classes

import android.webkit.JavascriptInterface

/**
 * The object a web page reaches through a WebView's JavaScript interface. Each page call runs the
 * handler registered for it; the handlers hand on to the listeners this target is given. The page
 * calls in on the WebView's JavaScript thread.
 */
class JsBindingTarget(
    private val verificationListener: (() -> Unit)?,
    private val googleLoginListener: (() -> Unit)? = null,
    private val googleLoginWithCallbackListener: ((String?) -> Unit)? = null,
    private val facebookLoginListener: (() -> Unit)? = null,
    private val facebookLoginWithCallbackListener: ((String?) -> Unit)? = null,
) {

    private var onGoogleLogin: (() -> Unit)? = null
    private var onGoogleLoginWithCallback: ((String?) -> Unit)? = null
    private var onAppFacebookLogin: (() -> Unit)? = null
    private var onFacebookLoginWithCallback: ((String?) -> Unit)? = null
    private var onVerificaComSessionResult: ((String?) -> Unit)? = null
    private var onTrackNative: ((String?, String?) -> Unit)? = null

    fun logTag(): String = "JsBindingTarget"

    fun setOnGoogleLogin(handler: () -> Unit) {
        onGoogleLogin = handler
    }

    fun setOnGoogleLoginWithCallback(handler: (String?) -> Unit) {
        onGoogleLoginWithCallback = handler
    }

    fun setOnAppFacebookLogin(handler: () -> Unit) {
        onAppFacebookLogin = handler
    }

    fun setOnFacebookLoginWithCallback(handler: (String?) -> Unit) {
        onFacebookLoginWithCallback = handler
    }

    fun setOnVerificaComSessionResult(handler: (String?) -> Unit) {
        onVerificaComSessionResult = handler
    }

    fun setOnTrackNative(handler: (String?, String?) -> Unit) {
        onTrackNative = handler
    }

    fun getVerificationListener(): (() -> Unit)? = verificationListener
    fun getGoogleLoginListener(): (() -> Unit)? = googleLoginListener
    fun getGoogleLoginWithCallbackListener(): ((String?) -> Unit)? = googleLoginWithCallbackListener
    fun getFacebookLoginListener(): (() -> Unit)? = facebookLoginListener
    fun getFacebookLoginWithCallbackListener(): ((String?) -> Unit)? = facebookLoginWithCallbackListener

    @JavascriptInterface
    fun googleLogin() {
        onGoogleLogin?.invoke()
    }

    @JavascriptInterface
    fun googleLoginWithCallback(callback: String?) {
        onGoogleLoginWithCallback?.invoke(callback)
    }

    @JavascriptInterface
    fun appFacebookLogin() {
        onAppFacebookLogin?.invoke()
    }

    @JavascriptInterface
    fun facebookLoginWithCallback(callback: String?) {
        onFacebookLoginWithCallback?.invoke(callback)
    }

    @JavascriptInterface
    fun onVerificaComSessionResult(result: String?) {
        onVerificaComSessionResult?.invoke(result)
    }

    @JavascriptInterface
    fun trackNative(type: String?, dataEncoded: String?) {
        onTrackNative?.invoke(type, dataEncoded)
    }
}
