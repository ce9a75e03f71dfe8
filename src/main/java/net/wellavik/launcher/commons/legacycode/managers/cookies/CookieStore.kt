package net.wellavik.launcher.commons.legacycode.managers.cookies

import android.webkit.CookieManager as WebViewCookies

/**
 * The WebView cookie jar, shared by the app's web pages.
 */
object CookieStore {

    /**
     * The value of the cookie named [name] that [url] gets, or null when it has none.
     */
    fun getCookie(url: String?, name: String): String? =
        WebViewCookies.getInstance().getCookie(url)
            ?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter("=")

    /**
     * Sets the cookie for [domain] and its subdomains.
     */
    fun setCookie(domain: String, name: String, value: String?) {
        WebViewCookies.getInstance().setCookie(domain, "$name=$value; domain=$domain; path=/")
    }

    /**
     * Gives [url]'s pages the session of a sign-in: its cookies, set for [domain] and its
     * subdomains under the web host's names.
     */
    fun saveCookies(url: String, domain: String, cookies: CookieManager) {
        listOf(cookies.loginCookie, cookies.sessionCookie, cookies.userCookie, cookies.hashCookie)
            .zip(SESSION_COOKIES)
            .filter { (value, _) -> value != null }
            .forEach { (value, name) -> WebViewCookies.getInstance().setCookie(url, "$name=$value; domain=$domain; path=/") }
    }

    /**
     * Whether the app's pages on [domain] have a session (its PHPSESSID cookie).
     */
    fun hasSessionCookie(domain: String): Boolean =
        !getCookie("https://" + domain.trimStart('.'), SESSION_COOKIES[1]).isNullOrEmpty()

    /**
     * Ends the session of [url]'s pages: its session cookies on [domain] expire.
     */
    fun clearCookies(url: String, domain: String) {
        SESSION_COOKIES.forEach {
            WebViewCookies.getInstance().setCookie(url, "$it=; domain=$domain; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT")
        }
    }

    /**
     * Writes the cookies to disk, so they outlast the app.
     */
    fun save() {
        WebViewCookies.getInstance().flush()
    }

    // The web host's session cookies, in the order of a sign-in's cookie fields (login, session,
    // user, hash)
    private val SESSION_COOKIES = listOf("UC", "PHPSESSID", "USER_ID", "USER_TIPO")
}
