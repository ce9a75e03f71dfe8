package net.wellavik.framework.network.retrofit

import net.wellavik.framework.network.ConnectionAware
import net.wellavik.framework.network.UserAgentProvider
import net.wellavik.launcher.commons.legacycode.managers.cookies.WebHostCookies
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The app's Retrofit service [T] on [baseUrl] (one of EnvironmentUrls' API URLs), sending the app
 * headers and the web session's cookie.
 */
inline fun <reified T> apiService(baseUrl: String): T =
    RetrofitFactory(
        WebHostCookies(),
        null,
        "PHPSESSID",
        UserAgentProvider(),
        HttpLoggingInterceptor(),
        "$baseUrl/",
        emptyMap(),
        object : ConnectionAware {}
    ).createRetrofit().create(T::class.java)
