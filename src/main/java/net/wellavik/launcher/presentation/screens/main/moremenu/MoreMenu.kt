package net.wellavik.launcher.presentation.screens.main.moremenu

import android.os.Handler
import android.os.Looper
import android.view.View
import io.reactivex.schedulers.Schedulers
import net.wellavik.launcher.commons.legacycode.api.UserMenuService
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.commons.legacycode.data.utils.UserMenuStore
import net.wellavik.launcher.helpers.AnimatedExpandableListView
import net.wellavik.launcher.views.adapters.MenuAdapter

/**
 * The more menu: the user menu loaded from the users API, listed in [menuItems], which shows
 * while the menu is open. A tap on an entry closes the menu and goes to the entry's handler.
 */
class MoreMenu(
    private val menuItems: AnimatedExpandableListView,
    private val userMenuService: UserMenuService,
    private val onUserMenuLoaded: (UserMenu) -> Unit,
    private val onMessagesClicked: (String) -> Unit,
    private val onProfileClicked: (String) -> Unit,
    private val onLoginClicked: () -> Unit,
    private val onExtraClicked: ((String) -> Unit)?,
) {
    class MenuData {
        var userMenu: UserMenu? = null
    }

    inner class UserMenuHelper {
        fun getUserMenu(): UserMenu? = menuData.userMenu

        /** Redraws the menu and hands the user menu on again. */
        fun notifyChanged() {
            (menuItems.expandableListAdapter as? MenuAdapter)?.notifyDataSetChanged()
            menuData.userMenu?.let(onUserMenuLoaded)
        }
    }

    private val menuData = MenuData()
    private val userMenuHelper = UserMenuHelper()
    private val handler = Handler(Looper.getMainLooper())
    private var open = false
    private var navigate: (String) -> Unit = {}
    private var openChat: (String?, String?) -> Unit = { _, _ -> }

    init {
        menuItems.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            val adapter = menuItems.expandableListAdapter as MenuAdapter
            onItemClicked(adapter.getChild(groupPosition, childPosition))
            true
        }
    }

    fun getMenuData(): MenuData = menuData

    fun getUserMenuHelper(): UserMenuHelper = userMenuHelper

    /**
     * Sets where entries lead: [navigate] opens an URL, [openChat] opens the chat with a message
     * and a payload. [currentScreen] gives the screen shown.
     */
    fun setup(currentScreen: () -> Any?, navigate: (String) -> Unit, openChat: (String?, String?) -> Unit) {
        this.navigate = navigate
        this.openChat = openChat
    }

    fun load() = loadUserMenu({}, {})

    /** Loads the user menu; both callbacks run on the main thread. */
    fun loadUserMenu(onLoaded: (UserMenu?) -> Unit, onError: () -> Unit) {
        userMenuService.getUserMenu()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { menu -> handler.post { setUserMenu(menu); onLoaded(menu) } },
                { handler.post(onError) },
            )
    }

    private fun setUserMenu(menu: UserMenu) {
        menuData.userMenu = menu
        UserMenuStore.setUserMenu(menu)
        menuItems.setAdapter(MenuAdapter(menuItems.context, menu))
        onUserMenuLoaded(menu)
    }

    fun isOpen(): Boolean = open

    fun showMenu(show: Boolean) {
        open = show
        menuItems.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun toggleMenu() = showMenu(!open)

    fun close() = showMenu(false)

    fun updateUnreadCount(count: Int) {
        menuData.userMenu?.setNumMessages(count)
        userMenuHelper.notifyChanged()
    }

    private fun onItemClicked(item: UserMenu.Item) {
        close()
        val url = item.url.orEmpty()
        when (item.type) {
            "messages" -> onMessagesClicked(url)
            "profile" -> onProfileClicked(url)
            "login" -> onLoginClicked()
            "chat" -> openChat(item.title, item.url)
            "extra" -> onExtraClicked?.invoke(url)
            else -> navigate(url)
        }
    }
}
