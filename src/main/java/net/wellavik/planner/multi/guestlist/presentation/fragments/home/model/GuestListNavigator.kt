package net.wellavik.planner.multi.guestlist.presentation.fragments.home.model

import net.wellavik.launcher.presentation.core.navigation.NavigationPaths

/**
 * Where the guest list opens.
 */
interface GuestListNavigator {
    fun pageUrl(): String

    /** The guest list page of the app's web host. */
    object Default : GuestListNavigator {
        override fun pageUrl(): String = NavigationPaths.pageUrl(NavigationPaths.GUEST_LIST)
    }
}
