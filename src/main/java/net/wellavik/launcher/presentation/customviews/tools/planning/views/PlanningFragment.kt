package net.wellavik.launcher.presentation.customviews.tools.planning.views

import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment

/**
 * The planning tab: the planning tools page of the app's web host.
 */
class PlanningFragment : WebViewFragment() {

    override val pageUrl: String
        get() = NavigationPaths.pageUrl(NavigationPaths.TOOLS)
}
