package net.wellavik.launcher.commons.utils

import android.content.Context
import java.util.concurrent.TimeUnit
import net.wellavik.libs.lib_preferences.PreferencesManager

/**
 * The countdown to the user's wedding: whole days from now to the stored wedding date, or null
 * without one.
 */
class CountdownHelper(context: Context) {
    private val preferences = PreferencesManager(context)

    fun getCountdown(now: Long = System.currentTimeMillis()): Int? {
        val weddingDate = preferences.getLong(PreferencesManager.WEDDING_DATE).takeIf { it > 0L } ?: return null
        return maxOf(0L, TimeUnit.MILLISECONDS.toDays(weddingDate - now)).toInt()
    }
}
