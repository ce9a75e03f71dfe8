package net.wellavik.libs.lib_preferences.usecases.userinfo.backgroundphoto.savebackgroundphoto

import net.wellavik.libs.lib_preferences.PreferencesManager

/** Stores the URL of the user's background photo; empty means none. */
class SaveBackgroundPhotoUseCase(private val preferences: PreferencesManager) {
    fun execute(photoUrl: String) = preferences.putString(PreferencesManager.BACKGROUND_PHOTO, photoUrl)
}
