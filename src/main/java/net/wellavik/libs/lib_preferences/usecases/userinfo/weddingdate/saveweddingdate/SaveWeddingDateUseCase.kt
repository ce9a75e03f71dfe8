package net.wellavik.libs.lib_preferences.usecases.userinfo.weddingdate.saveweddingdate

import net.wellavik.libs.lib_preferences.PreferencesManager

/** Stores the wedding date in epoch milliseconds; 0 means none. */
class SaveWeddingDateUseCase(private val preferences: PreferencesManager) {
    fun execute(weddingDate: Long) = preferences.putLong(PreferencesManager.WEDDING_DATE, weddingDate)
}
