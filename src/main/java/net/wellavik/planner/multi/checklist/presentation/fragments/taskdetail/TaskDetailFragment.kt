package net.wellavik.planner.multi.checklist.presentation.fragments.taskdetail

import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment.Companion.withPage

/**
 * A task of the checklist: its page of the app's web host. The links its page opens go to the
 * main screen.
 */
class TaskDetailFragment : WebViewFragment() {

    companion object {
        /** The task at [position] of the checklist. */
        fun newInstance(position: Int, onLinkClicked: (String) -> Unit): TaskDetailFragment =
            TaskDetailFragment()
                .withPage(NavigationPaths.pageUrl(NavigationPaths.TASK_DETAIL) + "?position=$position")
                .apply { this.onLinkClicked = onLinkClicked }
    }
}
