package net.wellavik.launcher.presentation.core

/**
 * A navigable screen that shows its page in the app's web view.
 */
interface WebScreen : NavigableScreen, PlannerNavigationHost, WebFragment {
    fun getWebViewModel(): WebViewModel?
}
