package net.wellavik.launcher.commons.legacycode.managers.cookies

import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * The cookies the app's web pages share ([CookieStore]), as the API clients read them: those the
 * app's web host gets.
 */
class WebHostCookies {
    fun getCookie(name: String): String? = CookieStore.getCookie(EnvironmentUrls.webBaseUrl, name)
}
