package net.wellavik.launcher.commons.legacycode.managers.cookies

import java.io.Serializable

/**
 * The session cookies of a signed-in user, as a sign-in hands them to the app.
 */
class CookieManager(
    val loginCookie: String?,
    val sessionCookie: String?,
    val userCookie: String?,
    val hashCookie: String?
) : Serializable
