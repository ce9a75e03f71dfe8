package net.wellavik.launcher.commons.legacycode.data.utils

import net.wellavik.launcher.commons.legacycode.api.models.UserMenu

/**
 * The last user menu loaded; an empty, logged-out menu until one is.
 */
object UserMenuStore {
    private var userMenu = UserMenu()

    fun getUserMenu(): UserMenu = userMenu

    fun setUserMenu(menu: UserMenu) {
        userMenu = menu
    }
}
