package net.wellavik.planner.multi.onboarding.presentation.activities.home.model

import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthResponse

/**
 * The session cookie of the last native sign-in or sign-up, until the main screen hands it to the
 * web views (MainViewModel.syncCookies).
 */
object AuthCookieProvider {
    private var cookie: AuthResponse.Cookie? = null

    fun getCookie(): AuthResponse.Cookie? = cookie

    fun setCookie(cookie: AuthResponse.Cookie?) {
        this.cookie = cookie
    }
}
