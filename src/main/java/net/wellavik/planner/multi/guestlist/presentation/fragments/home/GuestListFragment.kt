package net.wellavik.planner.multi.guestlist.presentation.fragments.home

import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment.Companion.withPage
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.planner.multi.guestlist.presentation.fragments.home.model.GuestListNavigator

/**
 * The guest list: its page of the app's web host. Its page reports to the listener; the links it
 * opens go to the main screen.
 */
class GuestListFragment : WebViewFragment() {

    companion object {
        /**
         * The guest list where [navigator] opens it ([GuestListNavigator.Default] without one).
         * The page knows its user and draws its own tabs, so [userId] and [showTabs] don't change
         * it.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            userId: String?,
            navigator: GuestListNavigator?,
            listener: WebViewScreen?,
            onLinkClicked: (String) -> Unit,
            showTabs: Boolean,
        ): GuestListFragment = GuestListFragment()
            .withPage((navigator ?: GuestListNavigator.Default).pageUrl(), listener = listener)
            .apply { this.onLinkClicked = onLinkClicked }
    }
}
