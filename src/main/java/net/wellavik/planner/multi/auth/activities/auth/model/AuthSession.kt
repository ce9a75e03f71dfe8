/*
 * Holds the cookie manager and the two token strings of a login session as one Serializable value.
 */
package net.wellavik.planner.multi.auth.activities.auth.model

import java.io.Serializable
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieManager

class AuthSession(
    val cookieManager: CookieManager?,
    val token: String?,
    val refreshToken: String?
) : Serializable
