/*
 * Wires JavaScript login events on a JsBindingTarget to native handlers: Google and Facebook
 * login, session verification and tracking. The implementer supplies the shared
 * userHasLoggedInformed flag and the onTrackNative consumer. setUpBindings must run on a target
 * before its events can reach native code.
 */
package net.wellavik.launcher.presentation.customviews.login

import android.util.Base64
import net.wellavik.launcher.presentation.screens.webview.javascriptinterface.classes.JsBindingTarget
import timber.log.Timber

interface LoginBridge {

    /**
     * This flag makes verification fire at most once. It is set before the listener is invoked, so
     * any later "true" result is ignored while it stays set.
     */
    var userHasLoggedInformed: Boolean
    val onTrackNative: ((String) -> Unit)?

    fun JsBindingTarget.setUpBindings() {

        setOnGoogleLogin {
            Timber.tag(logTag()).d("googleLogin")
            getGoogleLoginListener()?.invoke()
        }

        setOnGoogleLoginWithCallback { callback ->
            Timber.tag(logTag()).d("googleLoginWithCallback")
            getGoogleLoginWithCallbackListener()?.invoke(callback)
        }

        setOnAppFacebookLogin {
            Timber.tag(logTag()).d("appFacebookLogin")
            getFacebookLoginListener()?.invoke()
        }

        setOnFacebookLoginWithCallback { callback ->
            Timber.tag(logTag()).d("facebookLoginWithCallback")
            getFacebookLoginWithCallbackListener()?.invoke(callback)
        }

        setOnVerificaComSessionResult { result ->
            Timber.tag(logTag()).d("onVerificaComSessionResult")

            // Only the exact string "true" counts. Null, empty or any other value leaves state
            // unchanged.
            if (result.isNullOrEmpty()) {
                /* do nothing */
            } else if (result == "true" && !userHasLoggedInformed) {
                userHasLoggedInformed = true
                getVerificationListener()?.invoke()
            }
        }

        setOnTrackNative { type, dataEncoded ->
            Timber.tag(logTag()).d("trackNative")
            if (dataEncoded != null) {
                // The payload arrives Base64-encoded and is decoded to UTF-8 JSON before it is
                // forwarded. A null payload is dropped. Malformed Base64 makes decode throw, and
                // nothing here catches it.
                val data = Base64.decode(dataEncoded, Base64.DEFAULT)
                val json = String(data, Charsets.UTF_8)
                onTrackNative?.invoke(json)
            }
        }
    }

}
