/*
 * Wraps the default SharedPreferences so callers can read and write single values by key. Each
 * call looks them up again, using MainApplication.context when given null, so that path works only
 * after MainApplication.onCreate. Writes use apply(), so they take effect in memory at once and
 * reach disk later.
 */
package net.wellavik.launcher.commons.data.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import net.wellavik.launcher.MainApplication

/**
 * Reads and writes the app's default preferences. A null context uses the application's.
 */
object PrefsHelper {

    private fun preferences(context: Context?): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context ?: MainApplication.context)

    fun hasKey(context: Context?, key: String): Boolean = preferences(context).contains(key)

    fun getBoolean(context: Context?, key: String, defValue: Boolean = false): Boolean =
        preferences(context).getBoolean(key, defValue)

    fun setBoolean(context: Context?, key: String, value: Boolean) {
        preferences(context).edit().putBoolean(key, value).apply()
    }

    /**
     * A missing key, or one stored as null, reads as the empty string.
     */
    fun getString(context: Context?, key: String): String =
        preferences(context).getString(key, null).orEmpty()

    fun setString(context: Context?, key: String, value: String?) {
        preferences(context).edit().putString(key, value).apply()
    }
}
