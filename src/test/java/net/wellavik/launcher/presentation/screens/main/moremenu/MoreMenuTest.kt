/*
 * Unit tests for MoreMenu built on an AnimatedExpandableListView and a UserMenuService object that
 * returns a fixed Single. The first test loads a user menu and follows it into the menu data,
 * UserMenuStore, the load callback and the messages entry's label. It then checks opening,
 * closing, an unread count update and a tap on the entry. The second test checks that a failing
 * service calls the error callback and leaves no user menu. The constructor's lambdas record what
 * they receive in loaded and opened for the assertions.
 */
package net.wellavik.launcher.presentation.screens.main.moremenu

import android.os.Looper
import android.view.View
import android.widget.TextView
import io.reactivex.Single
import net.wellavik.launcher.commons.legacycode.api.UserMenuService
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.commons.legacycode.data.utils.UserMenuStore
import net.wellavik.launcher.helpers.AnimatedExpandableListView
import net.wellavik.launcher.views.adapters.MenuAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreMenuTest {

    private val context = RuntimeEnvironment.getApplication()
    private val menuItems = AnimatedExpandableListView(context)
    private val loaded = mutableListOf<UserMenu>()
    private val opened = mutableListOf<String>()

    /**
     * Each handler adds a tagged string to opened, such as "messages:" followed by the URL, so an
     * assertion shows which handler a tap reached and with what value.
     */
    private fun moreMenu(service: UserMenuService) = MoreMenu(
        menuItems, service, { loaded.add(it) }, { opened.add("messages:$it") }, { opened.add("profile:$it") },
        { opened.add("login") }, null,
    )

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms between checks so that
     * work on other threads can post back. On timeout it returns quietly, and the assertions after
     * it fail.
     */
    private fun awaitMainThread(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun messagesEntryText(): String {
        val adapter = menuItems.expandableListAdapter as MenuAdapter
        // The child view for group 0, child 0 is built fresh with no view to reuse, so its text
        // reflects the adapter's current data.
        return (adapter.getChildView(0, 0, false, null, menuItems) as TextView).text.toString()
    }

    @Test
    fun theMoreMenuOpensClosesAndShowsTheUserMenusMessageCount() {
        val userMenu = UserMenu(
            isLogged = true,
            numMessages = 2,
            sections = listOf(
                UserMenu.Section("Mi cuenta", listOf(UserMenu.Item("Mensajes", "https://www.app-local.test/inbox", "messages"))),
            ),
        )
        val menu = moreMenu(object : UserMenuService {
            override fun getUserMenu() = Single.just(userMenu)
        })
        var result: UserMenu? = null
        menu.loadUserMenu({ result = it }, {})
        awaitMainThread { result != null }

        assertSame(userMenu, menu.getMenuData().userMenu)
        assertSame(userMenu, UserMenuStore.getUserMenu())
        assertEquals(listOf(userMenu), loaded)
        // The label is the item title followed by the count in parentheses: "Mensajes" with 2
        // messages gives "Mensajes (2)".
        assertEquals("Mensajes (2)", messagesEntryText())

        menu.toggleMenu()
        assertTrue(menu.isOpen() && menuItems.visibility == View.VISIBLE)
        menu.close()
        assertFalse(menu.isOpen() || menuItems.visibility == View.VISIBLE)

        // A lead event's count reaches the menu
        menu.updateUnreadCount(5)
        assertEquals(5, menu.getUserMenuHelper().getUserMenu()?.numMessages)
        assertEquals("Mensajes (5)", messagesEntryText())

        // A tap on the entry closes the menu and goes to its handler
        menu.showMenu(true)
        menuItems.expandGroup(0)
        // Flat position 1 is group 0's first child, because position 0 is the group header.
        menuItems.performItemClick(null, 1, 0)
        assertEquals(listOf("messages:https://www.app-local.test/inbox"), opened)
        assertFalse(menu.isOpen())
    }

    @Test
    fun aMenuThatFailsToLoadReportsTheError() {
        val menu = moreMenu(object : UserMenuService {
            override fun getUserMenu() = Single.error<UserMenu>(RuntimeException("offline"))
        })
        var failed = false
        menu.loadUserMenu({}, { failed = true })
        awaitMainThread { failed }
        assertTrue(failed)
        assertEquals(null, menu.getMenuData().userMenu)
    }
}
