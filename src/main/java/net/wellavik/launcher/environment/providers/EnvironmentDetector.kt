package net.wellavik.launcher.environment.providers

import android.content.Context

object EnvironmentDetector {

    private val hostKeys = listOf("App\$Domain", "App\$DomainApi", "App\$DomainApiBp", "App\$DomainMobile", "App\$DomainWeb")

    /**
     * DEVELOPMENT as soon as any host of the backend is set in the settings.
     */
    fun detect(context: Context): Environment {
        val preferences = LocalPreferencesImpl(context)
        return if (hostKeys.any { preferences.contains(it) }) Environment.DEVELOPMENT else Environment.PRODUCTION
    }
}
