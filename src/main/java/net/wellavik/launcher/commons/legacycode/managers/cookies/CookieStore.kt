package net.wellavik.launcher.commons.legacycode.managers.cookies

import android.webkit.CookieManager

/**
 * The WebView cookie jar, shared by the app's web pages.
 */
object CookieStore {

    /**
     * The value of the cookie named [name] that [url] gets, or null when it has none.
     */
    fun getCookie(url: String?, name: String): String? =
        CookieManager.getInstance().getCookie(url)
            ?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter("=")

    /**
     * Sets the cookie for [domain] and its subdomains.
     */
    fun setCookie(domain: String, name: String, value: String?) {
        CookieManager.getInstance().setCookie(domain, "$name=$value; domain=$domain; path=/")
    }
}
