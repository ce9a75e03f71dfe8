package net.wellavik.launcher.presentation.screens.main.userstate

import net.wellavik.launcher.commons.legacycode.data.utils.UserSession

/**
 * The signed-in state of the main screen's user, kept in [UserSession]. A state is given as
 * "true" or "false"; with notify set, every listener hears the new state.
 */
class UserState {

    /** Told of each notified login state change. */
    interface Listener {
        fun onUserStateChanged(isLogged: Boolean)
    }

    private var legacyUser = false

    fun isLoggedIn(): Boolean = UserSession.isLogged()

    /** A planner belongs to a logged-in user with an id. */
    fun hasPlanner(): Boolean = isLoggedIn() && !UserSession.user().userId.isNullOrEmpty()

    fun isLegacyUser(): Boolean = legacyUser

    fun setLegacyUser(isLegacyUser: Boolean) {
        legacyUser = isLegacyUser
    }

    fun updateLoginState(state: String?, notify: Boolean) {
        UserSession.setLoginStatus(state, notify)
    }

    fun update(state: String?, notify: Boolean) = updateLoginState(state, notify)

    fun setLoginState(state: String?, notify: Boolean) = updateLoginState(state, notify)

    fun updateSessionState(state: String?, notify: Boolean) = updateLoginState(state, notify)

    /** Logs the user out, telling the listeners. */
    fun reset() {
        legacyUser = false
        updateLoginState("false", true)
    }

    fun addListener(listener: Listener) {
        UserSession.addListener(listener::onUserStateChanged)
    }
}
