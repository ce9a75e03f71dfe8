package net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import net.wellavik.launcher.presentation.core.WebFragment
import net.wellavik.launcher.presentation.screens.providers.hub.ProvidersHubFragment
import net.wellavik.navigation_structure.interfaces.Navigable
import net.wellavik.navigation_structure.interfaces.NavigationEntry
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.navigation_structure.navigation.deepnavigationcontroller.DeepNavigationController

/**
 * The main screen's deep navigation (also called PlannerDeepNavigationController): the
 * [DeepNavigationController] under the names the main screen and its screens use. Screens given
 * as fragments must be [NavigationScreen]s.
 */
class PlannerDeepNavigation : DeepNavigationController() {

    fun initialize(activity: FragmentActivity, containerId: Int) =
        init(activity.supportFragmentManager, containerId)

    // Tabs
    fun getCurrentTab(): Int = tab

    fun currentTab(): Int = tab

    fun rootTab(): Int = tab

    fun getCurrentTabIndex(): Int = tab

    fun getCurrentIndex(): Int = tab

    fun getSelectedTabIndex(): Int = tab

    /** The tab whose root is the providers hub; 1, the vendors tab of every tab list, without one. */
    fun getProvidersTabIndex(): Int =
        (0 until tabCount).firstOrNull { rootOf(it) is ProvidersHubFragment } ?: 1

    fun setCurrentTab(index: Int) = showTab(index)

    fun navigateToTab(index: Int) = showTab(index)

    /** Shows tab [index]; with [reload] its web screen reloads its page. */
    fun showTab(index: Int, reload: Boolean) {
        showTab(index)
        if (reload) (topOf(index) as? WebFragment)?.reload()
    }

    fun selectTab(index: Int, reload: Boolean) = showTab(index, reload)

    // Roots
    fun setTabScreen(index: Int, screen: NavigationScreen?) = replaceRoot(index, screen)

    fun replaceTabScreen(fragment: Fragment, index: Int, tag: String?) =
        replaceRoot(index, fragment as NavigationScreen, tag)

    fun setRootFragment(fragment: Fragment, index: Int, tag: String?) = replaceTabScreen(fragment, index, tag)

    /** Shows [fragment] in place of tab [index]'s screen, over it: back shows that screen again. */
    fun replaceScreen(fragment: Fragment, index: Int, tag: String?) = addFragment(fragment, index, tag)

    // Stack
    fun push(fragment: Fragment, tag: String? = null) = pushScreen(fragment as NavigationScreen, tag)

    fun navigate(fragment: Fragment, tag: String? = null) = push(fragment, tag)

    fun pushFragment(fragment: Fragment, tag: String? = null) = push(fragment, tag)

    fun addScreen(fragment: Fragment, deepNavigationTag: String? = null) = push(fragment, deepNavigationTag)

    /** Puts [fragment] on top of tab [index]. */
    fun addFragment(fragment: Fragment, index: Int, tag: String?) =
        pushScreen(fragment as NavigationScreen, tag, index)

    fun goBack() {
        pop()
    }

    /**
     * Whether back has a screen to go back to in the current tab. A hierarchical tab keeps its
     * levels on the same stack, so the hierarchy does not change the answer.
     */
    @Suppress("UNUSED_PARAMETER")
    fun canGoBack(hierarchyEnabled: Boolean, isInHierarchicalMenu: Boolean): Boolean =
        (entriesOf(tab)?.size ?: 0) > 1

    fun resetTab(index: Int) = popToRoot(index)

    fun clearBackStack(index: Int = tab) = popToRoot(index)

    /** Every other tab back to its root; the screen shown stays. */
    fun reset() {
        for (index in 0 until tabCount) if (index != tab) popToRoot(index)
    }

    fun isTabRoot(index: Int): Boolean = (entriesOf(index)?.size ?: 0) <= 1

    fun isCurrentScreenRoot(index: Int): Boolean = topOf(tab).let { it != null && it === rootOf(index) }

    // Screens: the roots, one per tab
    fun getScreens(): List<NavigationScreen> = rootScreens()

    val screens: List<NavigationScreen>
        @JvmName("screenList") get() = rootScreens()

    fun getRootScreens(): List<NavigationScreen> = rootScreens()

    fun getRootEntries(): List<NavigationEntry> = rootScreens()

    fun getRootEntry(index: Int): NavigationEntry? = rootOf(index)

    /** The screen tab [index] shows: its root while nothing is stacked on it. */
    fun getTabRootScreen(index: Int): NavigationScreen? = topOf(index)

    fun getTabEntries(index: Int): List<NavigationEntry>? = entriesOf(index)

    fun getStackedScreens(): List<NavigationScreen> = allScreens()

    // What each tab shows
    fun getNavigables(): List<NavigationScreen> = topScreens()

    fun getNavigable(index: Int): Navigable? = topOf(index)

    fun getCurrentNavigable(): Navigable? = topOf(tab)

    fun getCurrentScreen(): NavigationScreen? = topOf(tab)

    val currentScreen: NavigationScreen?
        @JvmName("currentScreenValue") get() = topOf(tab)

    fun getCurrentEntry(): NavigationEntry? = topOf(tab)

    fun getLastScreen(): NavigationScreen? = topOf(tab)

    fun currentFragment(): Fragment? = topOf(tab) as? Fragment
}
