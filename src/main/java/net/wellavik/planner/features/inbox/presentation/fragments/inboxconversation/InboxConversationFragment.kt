package net.wellavik.planner.features.inbox.presentation.fragments.inboxconversation

import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment.Companion.withPage

/**
 * A conversation of the inbox: its page of the app's web host. The links its page opens go to
 * [newInstance]'s onLinkClicked.
 */
class InboxConversationFragment : WebViewFragment() {

    companion object {
        /**
         * The conversation of the chat tab [chatTabIndex]. The page has its own back button,
         * message form, tabs and panels, so the main screen's callbacks for those are not called.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            chatTabIndex: Int,
            onBackClick: () -> Unit,
            onMessageSent: () -> Unit,
            onTabSelected: (Int) -> Unit,
            onLinkClicked: (String) -> Unit,
            onPanelVisibilityChanged: (Boolean) -> Unit,
        ): InboxConversationFragment = InboxConversationFragment()
            .withPage(NavigationPaths.pageUrl(NavigationPaths.INBOX_CONVERSATION) + "?tab=$chatTabIndex")
            .apply { this.onLinkClicked = onLinkClicked }
    }
}
