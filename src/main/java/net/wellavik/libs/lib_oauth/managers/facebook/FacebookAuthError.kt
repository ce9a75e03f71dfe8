/*
 * Why a Facebook sign-in gave no token: the user cancelled it, or it failed with the throwable
 * kept in Failed.
 */
package net.wellavik.libs.lib_oauth.managers.facebook

sealed class FacebookAuthError {
    object Cancelled : FacebookAuthError()

    class Failed(val throwable: Throwable) : FacebookAuthError()
}
