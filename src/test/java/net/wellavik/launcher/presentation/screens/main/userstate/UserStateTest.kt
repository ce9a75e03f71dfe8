/*
 * Checks that login state set through one UserState instance is stored in the shared UserSession
 * and reaches listeners registered on another instance. It also checks that session state read
 * from cookies is stored without notifying anyone, and that upper-case "TRUE" does not log in.
 * Each assertion reads state that outlives a single UserState, so the order of the steps matters.
 */
package net.wellavik.launcher.presentation.screens.main.userstate

import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserStateTest {

    /**
     * Keeps every isLogged value it is told, in order, so a test can compare the whole sequence of
     * notifications.
     */
    private class Recorder : UserState.Listener {
        val states = mutableListOf<Boolean>()
        override fun onUserStateChanged(isLogged: Boolean) {
            states.add(isLogged)
        }
    }

    @Test
    fun loginStateUpdatesReachTheListenersAndTheStoredSession() {
        // The main view model listens; the vendor directory has a user state of its own
        val mainScreenState = UserState()
        val vendorsState = UserState()
        val listener = Recorder()
        mainScreenState.addListener(listener)

        // The update goes through the other instance, yet the listener on mainScreenState is told,
        // so notification runs through state the instances share rather than through the instance
        // called.
        vendorsState.updateLoginState("true", true)
        assertTrue(mainScreenState.isLoggedIn() && UserSession.isLogged() && UserSession.user().isLogged)
        assertEquals(listOf(true), listener.states)

        // The session state read from cookies is stored without telling anyone
        mainScreenState.updateSessionState("false", false)
        // vendorsState reads false although only mainScreenState was updated, and the listener
        // list still has its single entry.
        assertFalse(vendorsState.isLoggedIn())
        assertEquals(listOf(true), listener.states)

        // The activity's login dialog confirms through the session itself
        UserSession.setLoginStatus("true", true)
        mainScreenState.setLegacyUser(true)
        mainScreenState.reset()
        assertFalse(mainScreenState.isLoggedIn() || mainScreenState.isLegacyUser())
        // Three entries: the first true, a true from setLoginStatus on the session, and a false
        // from reset, which also clears the legacy flag; setLegacyUser adds none.
        assertEquals(listOf(true, true, false), listener.states)
    }

    @Test
    fun onlyTrueLogsInAndAPlannerNeedsAUserId() {
        val state = UserState()
        // Upper-case "TRUE" leaves the user logged out.
        state.update("TRUE", false)
        assertFalse(state.isLoggedIn())
        state.setLoginState("true", false)
        // Logged in but with no user id in the session, there is no planner.
        assertFalse(state.hasPlanner())
        UserSession.user().userId = "42"
        // The finally block clears the id again because UserSession is shared and would otherwise
        // carry it into other tests.
        try {
            assertTrue(state.hasPlanner())
        } finally {
            UserSession.user().userId = null
        }
    }
}
