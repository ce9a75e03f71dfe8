package net.wellavik.planner.multi.checklist.presentation.fragments.checklist

import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment.Companion.withPage
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen

/**
 * The checklist: its page of the app's web host. Its page reports to the listener; the links it
 * opens go to the main screen.
 */
class ChecklistFragment : WebViewFragment() {

    companion object {
        /** The page draws its own tabs, so [showTabs] doesn't change it. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(listener: WebViewScreen?, onLinkClicked: (String) -> Unit, showTabs: Boolean): ChecklistFragment =
            ChecklistFragment()
                .withPage(NavigationPaths.pageUrl(NavigationPaths.CHECKLIST), listener = listener)
                .apply { this.onLinkClicked = onLinkClicked }
    }
}
