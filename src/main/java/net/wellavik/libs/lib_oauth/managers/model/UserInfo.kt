package net.wellavik.libs.lib_oauth.managers.model

/**
 * The signed-in account as a sign-in hands it to the web host: the token that proves it.
 */
data class UserInfo(val accessToken: String?, val email: String? = null)
