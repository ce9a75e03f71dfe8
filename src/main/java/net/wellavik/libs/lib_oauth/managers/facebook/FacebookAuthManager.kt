/*
 * Wraps Facebook's callback-based login in an Rx Single. Every outcome the code handles is emitted
 * as a success carrying a Result: the token, Cancelled, or Failed. The login callback is
 * registered on the shared OAuthCallbackManager's Facebook callback manager. The outcome therefore
 * only arrives once the activity's results are passed to that manager.
 */
package net.wellavik.libs.lib_oauth.managers.facebook

import android.app.Activity
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import io.reactivex.Single
import net.wellavik.launcher.commons.utils.FacebookSdkHelper
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libs.lib_oauth.managers.callback.OAuthCallbackManager

/**
 * Facebook sign-in from [activity]: the access token of the account, or why there is none.
 */
class FacebookAuthManager(
    private val activity: Activity,
    private val callbackManager: OAuthCallbackManager,
) {

    fun login(): Single<Result<String, FacebookAuthError>> =
        Single.create { emitter ->
            try {
                // FacebookSdkHelper.init runs before LoginManager is touched. A FacebookException
                // from this step or from starting the login becomes a Failed result.
                FacebookSdkHelper.init(activity)
                val loginManager = LoginManager.getInstance()
                // The callback is registered before the login starts, so the result cannot arrive
                // before anything listens for it.
                loginManager.registerCallback(callbackManager.facebookCallbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        emitter.onSuccess(Success(result.accessToken.token))
                    }

                    override fun onCancel() {
                        emitter.onSuccess(Failure(FacebookAuthError.Cancelled))
                    }

                    override fun onError(error: FacebookException) {
                        emitter.onSuccess(Failure(FacebookAuthError.Failed(error)))
                    }
                })
                // Asks for the public_profile and email read permissions. The login's answer comes
                // back as an activity result that reaches the callback above.
                loginManager.logInWithReadPermissions(activity, listOf("public_profile", "email"))
            } catch (e: FacebookException) {
                emitter.onSuccess(Failure(FacebookAuthError.Failed(e)))
            }
        }
}
