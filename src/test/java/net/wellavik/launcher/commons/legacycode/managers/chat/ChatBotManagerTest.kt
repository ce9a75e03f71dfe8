/*
 * Tests ChatBotManager's chat state, its show permission and its user identifier rules under
 * Robolectric, reading the default shared preferences of the test application. The manager and
 * UserUtils.currentUser keep their state for the whole process. So resetProcessState closes the
 * chat and clears the user type and id after each test, letting every test start from a closed
 * chat with no logged user.
 */
package net.wellavik.launcher.commons.legacycode.managers.chat

import android.preference.PreferenceManager
import net.wellavik.launcher.commons.legacycode.data.utils.UserUtils
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatBotManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    @After
    fun resetProcessState() {
        ChatBotManager.setClosed()
        UserUtils.currentUser.userType = null
        UserUtils.currentUser.userId = null
    }

    @Test
    fun onlyTheKnownChatStatesAreTaken() {
        assertTrue(ChatBotManager.isClosed)
        ChatBotManager.setChatState("open")
        ChatBotManager.setChatState("maximized")
        // Unknown states such as "maximized", and null, are expected to be ignored, so the state
        // stays "open".
        ChatBotManager.setChatState(null)
        assertEquals("open", ChatBotManager.currentChatState)
        ChatBotManager.setChatState("minimized")
        assertTrue(ChatBotManager.isMinimized)
        ChatBotManager.setHidden()
        // setHidden must leave a state that isHiddenState also recognizes.
        assertTrue(ChatBotManager.isHidden && ChatBotManager.isHiddenState(ChatBotManager.currentChatState))
    }

    @Test
    fun theChatbotShowsUntilTheBackendSaysOtherwise() {
        assertTrue(ChatBotManager.canShowChatbot(context))
        ChatBotManager.setCanBeShown(context, false)
        assertFalse(ChatBotManager.canShowChatbot(context))
        ChatBotManager.setCanBeShown(context, true)
        assertTrue(ChatBotManager.canShowChatbot(context))
    }

    @Test
    fun aLoggedUserIsIdentifiedByItsIdWithoutAGuid() {
        UserUtils.currentUser.userType = "user"
        UserUtils.currentUser.userId = "42"
        assertTrue(ChatBotManager.hasUserIdentifier(context))
        // An empty id counts as no identifier even for a logged user, and, as the next check
        // shows, no GUID is stored as a fallback.
        UserUtils.currentUser.userId = ""
        assertFalse(ChatBotManager.hasUserIdentifier(context))
        assertFalse(preferences.contains("PREF_RANDOM_GUID"))
    }

    @Test
    fun aGuestGetsOneGuidStoredAndSetAsCookie() {
        assertNull(CookieStore.getCookie(EnvironmentUrls.domain, "GUID"))
        // For a user with no type or id, the first lookup is expected to store a 36-character GUID
        // under PREF_RANDOM_GUID and set it as the GUID cookie for the app domain. Later lookups
        // and DeviceGuidManager.getOrCreateGuid must give back that same value rather than a new
        // one.
        assertTrue(ChatBotManager.hasUserIdentifier(context))

        val guid = preferences.getString("PREF_RANDOM_GUID", null)!!
        assertEquals(36, guid.length)
        assertEquals(guid, CookieStore.getCookie(EnvironmentUrls.domain, "GUID"))
        assertTrue(ChatBotManager.hasUserIdentifier(context))
        assertEquals(guid, DeviceGuidManager.getOrCreateGuid(context, EnvironmentUrls.webBaseUrl))
    }
}
