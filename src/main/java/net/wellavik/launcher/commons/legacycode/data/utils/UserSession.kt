package net.wellavik.launcher.commons.legacycode.data.utils

import java.util.concurrent.CopyOnWriteArrayList
import net.wellavik.launcher.commons.data.utils.PrefsHelper

/**
 * The stored login state of the app's user: "true" or "false" in the app's preferences. Changes
 * made with notify reach the listeners added here.
 */
object UserSession {
    private const val LOGIN_STATUS = "UserSession\$LoginStatus"
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    fun user(): UserData = UserData.getInstance()

    fun isLogged(): Boolean = PrefsHelper.getString(null, LOGIN_STATUS) == "true"

    /** Only "true" logs the user in; any other status, null included, logs out. */
    fun setLoginStatus(status: String?, notify: Boolean) {
        val isLogged = status == "true"
        PrefsHelper.setString(null, LOGIN_STATUS, isLogged.toString())
        if (notify) {
            listeners.forEach { it(isLogged) }
        }
    }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }
}
