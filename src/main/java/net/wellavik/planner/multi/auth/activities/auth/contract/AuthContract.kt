package net.wellavik.planner.multi.auth.activities.auth.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.planner.multi.auth.activities.auth.model.AuthSession

/**
 * Opens the app's sign-in screen for a page's auth gateway call (whether the gateway call
 * succeeded, and its data: callback, redirect URL, referrer), and reads the session it ends with.
 * A cancelled sign-in, or one that ends without a session, gives null.
 */
class AuthContract : ActivityResultContract<Pair<Boolean, AuthJsGatewayData?>, AuthSession?>() {

    override fun createIntent(context: Context, input: Pair<Boolean, AuthJsGatewayData?>): Intent =
        Intent(ACTION_AUTHENTICATE)
            .setPackage(context.packageName)
            .putExtra(EXTRA_GATEWAY_SUCCESS, input.first)
            .putExtra(EXTRA_GATEWAY_DATA, input.second)

    override fun parseResult(resultCode: Int, intent: Intent?): AuthSession? =
        if (resultCode == Activity.RESULT_OK) intent?.getSerializableExtra(EXTRA_SESSION) as? AuthSession else null

    companion object {
        const val ACTION_AUTHENTICATE = "net.wellavik.launcher.action.AUTHENTICATE"
        const val EXTRA_GATEWAY_SUCCESS = "AuthContract\$GatewaySuccess"
        const val EXTRA_GATEWAY_DATA = "AuthContract\$GatewayData"
        const val EXTRA_SESSION = "AuthContract\$Session"
    }
}
