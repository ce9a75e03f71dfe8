package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/*
 * Stand-in for Google Sign-In (play-services-auth): Google's sign-in service can't be had here.
 * The sign-in intent asks the app's host for an account (action SIGN_IN_ACTION); the host answers
 * in the activity result with the account's ID token and e-mail (EXTRA_ID_TOKEN, EXTRA_EMAIL).
 * A result without a token is a sign-in the user backed out of (status 12501).
 */

object GoogleSignIn {
    const val SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ID_TOKEN = "idToken"
    const val EXTRA_EMAIL = "email"

    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(
            Intent(SIGN_IN_ACTION)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail),
        )

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra(EXTRA_ID_TOKEN)
            ?: return Tasks.forException(ApiException(Status(12501)))
        return Tasks.forResult(GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_EMAIL)))
    }
}

class GoogleSignInClient(val signInIntent: Intent)

class GoogleSignInAccount(val idToken: String?, val email: String?)

class GoogleSignInOptions private constructor(val serverClientId: String?, val requestEmail: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestEmail = options.requestEmail

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestEmail() = apply { requestEmail = true }

        fun build() = GoogleSignInOptions(serverClientId, requestEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}
