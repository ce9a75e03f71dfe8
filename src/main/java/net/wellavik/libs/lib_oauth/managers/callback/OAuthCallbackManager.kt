package net.wellavik.libs.lib_oauth.managers.callback

import android.content.Intent
import com.facebook.CallbackManager

/**
 * Takes the activity results of the main screen to the sign-ins waiting for them: Facebook's
 * through its callback manager, the others by their request code.
 */
class OAuthCallbackManager {

    val facebookCallbackManager: CallbackManager = CallbackManager.Factory.create()

    private val handlers = mutableMapOf<Int, (resultCode: Int, data: Intent?) -> Unit>()

    /**
     * [handler] gets the next result of [requestCode], once.
     */
    fun register(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) {
        handlers[requestCode] = handler
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        handlers.remove(requestCode)?.invoke(resultCode, data)
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
