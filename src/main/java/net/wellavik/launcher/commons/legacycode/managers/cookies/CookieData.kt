package net.wellavik.launcher.commons.legacycode.managers.cookies

/**
 * The session cookies of a sign-in from the cookie fields the backend answers with (PHPSESSID,
 * UC, USER_ID, USER_TIPO).
 */
@Suppress("FunctionName")
fun CookieData(phpSessionId: String?, uc: String?, userId: String?, userType: String?): CookieManager =
    CookieManager(loginCookie = uc, sessionCookie = phpSessionId, userCookie = userId, hashCookie = userType)
