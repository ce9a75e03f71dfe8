/*
 * Starts Google sign-in for an activity result and turns that result into a Single of Result:
 * UserInfo with the ID token and email, or why there is none. The handler is registered with
 * OAuthCallbackManager under a fixed request code before the sign-in activity starts. The main
 * screen must therefore forward its activity results to that manager for the Single to emit.
 */
package net.wellavik.libs.lib_oauth.managers.google

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import io.reactivex.Single
import net.wellavik.launcher.R
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libs.lib_oauth.managers.callback.OAuthCallbackManager
import net.wellavik.libs.lib_oauth.managers.model.UserInfo

/**
 * Google sign-in from [activity]: the account's ID token (for the web host's Google login), or
 * why there is none.
 */
class GoogleAuthManager(
    private val activity: Activity,
    private val callbackManager: OAuthCallbackManager,
) {

    fun signIn(): Single<Result<UserInfo, GoogleAuthError>> =
        Single.create { emitter ->
            callbackManager.register(REQUEST_CODE) { _, data ->
                try {
                    // getResult throws ApiException when the intent holds no account. The handler
                    // runs once, since the callback manager removes it before invoking it.
                    val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                    emitter.onSuccess(Success(UserInfo(account.idToken, account.email)))
                } catch (e: ApiException) {
                    // Status 12501 maps to Cancelled; any other status code is kept in Failed.
                    emitter.onSuccess(
                        Failure(if (e.statusCode == SIGN_IN_CANCELLED) GoogleAuthError.Cancelled else GoogleAuthError.Failed(e.statusCode))
                    )
                }
            }
            // Asks for an ID token for the client id in default_web_client_id, plus the email, on
            // top of the default sign-in.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, REQUEST_CODE)
        }

    private companion object {
        /**
         * A second sign-in started before the first returns replaces the first's handler, because
         * handlers are keyed by this code.
         */
        const val REQUEST_CODE = 9001
        // The status a sign-in the user backed out of ends with
        const val SIGN_IN_CANCELLED = 12501
    }
}
