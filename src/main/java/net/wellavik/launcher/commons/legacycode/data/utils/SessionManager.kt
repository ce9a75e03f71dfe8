package net.wellavik.launcher.commons.legacycode.data.utils

/**
 * Legacy access to the user of this app session.
 */
object SessionManager {
    fun getUser(): UserData = UserData.getInstance()
}
