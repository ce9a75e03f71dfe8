package net.wellavik.libs.lib_oauth.managers.google

/**
 * Why a Google sign-in gave no account, as the login callers name it; [GoogleAuthError] is what
 * the manager reports.
 */
interface GoogleLoginError {
    interface Cancelled : GoogleLoginError
}

sealed class GoogleAuthError : GoogleLoginError {
    object Cancelled : GoogleAuthError(), GoogleLoginError.Cancelled

    class Failed(val statusCode: Int) : GoogleAuthError()
}
