/*
 * Typed wrappers over the app's default SharedPreferences. Each read falls back to false, 0, 0L or
 * null when the key is absent, and each write is applied asynchronously with apply(). The
 * companion holds the keys that the use cases share.
 */
package net.wellavik.libs.lib_preferences

import android.content.Context
import android.preference.PreferenceManager

/**
 * The user's values the app keeps between runs, in its default preferences.
 */
class PreferencesManager(private val context: Context) {

    /**
     * Looked up again on every access rather than kept; the context is the only state held.
     */
    private val preferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Lets callers tell a stored false or 0 apart from a key that was never written.
     */
    fun contains(key: String): Boolean = preferences.contains(key)

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String): Long = preferences.getLong(key, 0L)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    /**
     * Keys carry a Preferences$ prefix. experimentKey joins the name and user id with $, and a
     * null userId turns into the text "null".
     */
    companion object {
        const val AUTH = "Preferences\$Auth"
        const val WEDDING_DATE = "Preferences\$WeddingDate"
        const val BACKGROUND_PHOTO = "Preferences\$BackgroundPhoto"

        /** Where the treatment tracked for an experiment and user is kept. */
        fun experimentKey(experimentName: String, userId: String?) = "Preferences\$Experiment\$$experimentName\$$userId"
    }
}
