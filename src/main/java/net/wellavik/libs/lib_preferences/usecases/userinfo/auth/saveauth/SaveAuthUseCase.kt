package net.wellavik.libs.lib_preferences.usecases.userinfo.auth.saveauth

import net.wellavik.libs.lib_preferences.PreferencesManager

/** Stores whether the user is authenticated for the app's own menu. */
class SaveAuthUseCase(private val preferences: PreferencesManager) {
    fun execute(isAuthenticated: Boolean) = preferences.putBoolean(PreferencesManager.AUTH, isAuthenticated)
}
