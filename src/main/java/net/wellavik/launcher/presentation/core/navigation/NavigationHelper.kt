package net.wellavik.launcher.presentation.core.navigation

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import java.net.URL
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.SectionMainTab
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.base.mvvm.SharedViewModel
import net.wellavik.launcher.presentation.core.NavigableScreen
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen

/**
 * Decides where the main screen opens a URL of the app's web host: the main tab whose pattern
 * matches it takes it. From another tab, that tab is shown (and selected in the tab bar unless
 * the navigation is silent) and its root screen loads the URL; within the tab, a screen pushed
 * over the root goes and the root loads it. Either way the URL is handled. It is left to the
 * caller (false) when another host, no tab or the tab's own root would show it, or when a modal
 * screen is open, whose URLs stay in it.
 *
 * The main screen also passes its view, its view model, the URL to keep, the environment and the
 * login state; they don't change where a URL goes.
 */
class NavigationHelper(private val navigation: PlannerDeepNavigation) {

    fun isAddressCollectorEnabled(): Boolean = FeatureFlags.isAddressCollectorEnabled()

    fun isAuthRequestEnabled(): Boolean = FeatureFlags.isAuthRequestEnabled()

    /** Opens [url] from the activity; the last screen is a tab's root when [isTabScreen]. */
    @Suppress("UNUSED_PARAMETER")
    fun handleNavigation(
        activity: FragmentActivity,
        state: NavigationState,
        mainView: Any?,
        retainUrl: URL?,
        url: URL,
        domain: String,
        isLogged: Boolean,
        isTabScreen: Boolean,
        navigationExtras: NavigationExtras = NavigationExtras(),
    ): Boolean = route(activity, url, domain, state.selectedTab, state.mainTabs, isTabScreen, navigationExtras)

    /** Opens [nextUrl] from the main view model, whose tab [selectedTab] is selected. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(
        view: Any?,
        selectedTab: Int,
        navigator: WebViewScreen,
        retainUrl: URL?,
        nextUrl: URL,
        environment: Any?,
        isLoggedIn: Boolean,
        isModal: Boolean,
        isSilent: Boolean,
        mainTabs: List<MainTab>,
    ): Boolean = route(
        view as? FragmentActivity,
        nextUrl,
        EnvironmentUrls.getCookieDomain(),
        selectedTab,
        mainTabs,
        navigation.isCurrentScreenRoot(navigation.tab),
        NavigationExtras(isModal, isSilent),
    )

    /** Loads [url] in the root screen of tab [position], the native search tab. */
    @Suppress("UNUSED_PARAMETER")
    fun openTabUrl(url: URL, position: Int, mainTab: MainTab, selectedTab: Int) {
        (navigation.rootOf(position) as? NavigableScreen)?.loadUrl(url.toString())
    }

    /** The index of the tab that [url] belongs to, or 0, the first tab, for none. */
    fun findTabIndex(url: String, mainTabs: List<MainTab>): Int =
        mainTabs.indexOfFirst { it.matches(Uri.parse(url)) }.coerceAtLeast(0)

    private fun route(
        activity: FragmentActivity?,
        url: URL,
        domain: String,
        selectedTab: Int,
        mainTabs: List<MainTab>,
        atTabRoot: Boolean,
        extras: NavigationExtras,
    ): Boolean {
        if (extras.isModal || !url.host.endsWith(domain)) return false
        val index = mainTabs.indexOfFirst { it.matches(Uri.parse(url.toString())) }
        if (index == -1 || (index == selectedTab && atTabRoot)) return false
        // Without tabs navigation, the screens sit at the section tabs' positions
        val position = if (FeatureFlags.isTabsNavigationEnabled()) index else (mainTabs[index] as? SectionMainTab)?.position ?: index
        if (index == selectedTab) {
            navigation.popToRoot(position)
        } else {
            navigation.showTab(position)
            if (!extras.isSilent && activity != null) {
                ViewModelProvider(activity).get(SharedViewModel::class.java).getSelectedTabBarIndex().value = index
            }
        }
        (navigation.rootOf(position) as? NavigableScreen)?.loadUrl(url.toString())
        return true
    }
}
