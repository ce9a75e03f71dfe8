package net.wellavik.launcher.reviews.data.utils

import android.content.Context
import android.preference.PreferenceManager
import net.wellavik.framework.network.AppVersion
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager

/**
 * What the reviews prompt decides by: the app version it counts for and the version it was last
 * shown for, kept in the app's preferences.
 */
class ReviewsStorage(private val context: Context) {

    private val preferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /** The version set by the web pages, else the installed one. */
    fun getAppVersion(): String = preferences.getString(APP_VERSION, null) ?: AppVersion.getVersionName()

    fun setAppVersion(appVersion: String) {
        preferences.edit().putString(APP_VERSION, appVersion).apply()
    }

    fun getPromptShownVersion(): String? = preferences.getString(PROMPT_SHOWN_VERSION, null)

    /** The prompt is not due again in the current app version. */
    fun setPromptShown() {
        preferences.edit().putString(PROMPT_SHOWN_VERSION, getAppVersion()).apply()
    }

    /**
     * Due once the sessions reach the remote-config count, at most once per app version. An
     * unreadable count never makes it due.
     */
    fun isPromptDue(sessionCount: Int): Boolean {
        val required = RemoteConfigManager.reviewsSessionCount.toIntOrNull() ?: return false
        return sessionCount >= required && getPromptShownVersion() != getAppVersion()
    }

    private companion object {
        const val APP_VERSION = "Reviews\$AppVersion"
        const val PROMPT_SHOWN_VERSION = "Reviews\$PromptShownVersion"
    }
}
