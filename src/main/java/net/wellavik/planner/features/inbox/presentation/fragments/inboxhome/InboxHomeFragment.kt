package net.wellavik.planner.features.inbox.presentation.fragments.inboxhome

import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment.Companion.withPage

/**
 * The inbox: the inbox page of the app's web host, on one of its tabs. The links its page opens
 * go to the main screen.
 */
class InboxHomeFragment : WebViewFragment() {

    /** Shows the inbox's tab [position]. */
    fun selectTab(position: Int) = loadUrl(inboxUrl(position))

    companion object {
        private fun inboxUrl(position: Int?): String =
            NavigationPaths.pageUrl(NavigationPaths.INBOX) + (position?.let { "?tab=$it" } ?: "")

        /**
         * The inbox of the logged user on tab [tabPosition] (its first without one). The main
         * screen's other callbacks follow the native inbox's panel and unread count, which the
         * page shows itself.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            userId: String?,
            tabPosition: Int?,
            onPanelStateChanged: (Boolean) -> Unit,
            onLinkClicked: (String) -> Unit,
            onUnreadCountChanged: (Int) -> Unit,
        ): InboxHomeFragment = InboxHomeFragment().withPage(inboxUrl(tabPosition)).apply {
            this.onLinkClicked = onLinkClicked
        }
    }
}
