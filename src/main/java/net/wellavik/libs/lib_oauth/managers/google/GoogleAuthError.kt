package net.wellavik.libs.lib_oauth.managers.google

/**
 * Why a Google sign-in gave no account.
 */
sealed class GoogleAuthError {
    object Cancelled : GoogleAuthError()

    class Failed(val statusCode: Int) : GoogleAuthError()
}
