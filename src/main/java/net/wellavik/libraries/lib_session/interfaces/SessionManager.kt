package net.wellavik.libraries.lib_session.interfaces

import net.wellavik.libs.lib_preferences.PreferencesManager

/**
 * Counts the app's sessions since the count was last refreshed (the review prompt waits for a
 * number of them).
 */
class SessionManager(private val preferences: PreferencesManager) {

    fun getSessionCount(): Int = preferences.getInt(SESSION_COUNT)

    fun addSession() {
        preferences.putInt(SESSION_COUNT, getSessionCount() + 1)
    }

    /** Starts counting again from zero. */
    fun refresh() {
        preferences.putInt(SESSION_COUNT, 0)
    }

    private companion object {
        const val SESSION_COUNT = "SessionManager\$SessionCount"
    }
}
