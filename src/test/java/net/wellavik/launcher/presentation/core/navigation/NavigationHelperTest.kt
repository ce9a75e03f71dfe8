/*
 * Drives NavigationHelper.handleNavigation against a PlannerDeepNavigation holding one
 * WebViewFragment root for each of the first four default tabs. open passes a NavigationState on
 * tab 0 with the default tab list and "app-domain.example" as the domain, and returns whether the
 * helper took the URL. Tests then check the current tab, the URL each root's view model loaded and
 * the tab index held in the activity's SharedViewModel.
 */
package net.wellavik.launcher.presentation.core.navigation

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import java.net.URL
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.presentation.base.mvvm.SharedViewModel
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationHelperTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Taken from the SharedViewModel scoped to this activity, so it holds whatever tab index the
     * helper sets there; it stays null when none is set.
     */
    private val tabBar = ViewModelProvider(activity).get(SharedViewModel::class.java).getSelectedTabBarIndex()

    // Default flags: home, vendors, ideas, forum (on its own subdomain) and the menu
    private val tabs = MainTabsUseCase.getMainTabs()
    /**
     * The root URLs only mark the roots; loaded() reports what handleNavigation made each one
     * load, which is null until then.
     */
    private val roots = (0..3).map { WebViewFragment.newInstance("https://www.app-domain.example/$it", 0, 0, 800, 2f, it) }
    private val navigation = PlannerDeepNavigation().apply { roots.forEachIndexed { i, screen -> setTabScreen(i, screen) } }
    private val helper = NavigationHelper(navigation)

    private fun open(url: String, isTabScreen: Boolean = true, extras: NavigationExtras = NavigationExtras()) =
        helper.handleNavigation(activity, NavigationState(0, tabs), null, null, URL(url), "app-domain.example", true, isTabScreen, extras)

    private fun loaded(tab: Int) = roots[tab].getWebViewModel().getLoadedUrl()

    @Test
    fun aUrlOfAnotherTabOpensInThatTab() {
        assertTrue(open("https://www.app-domain.example/ideas/dresses"))
        assertEquals(2, navigation.getCurrentTab())
        assertEquals("https://www.app-domain.example/ideas/dresses", loaded(2))
        assertEquals(2, tabBar.value)

        // A silent open switches to the forum tab and loads there, but leaves the tab bar index at
        // 2.
        assertTrue(open("https://community.app-domain.example/forum/topic", extras = NavigationExtras(isSilent = true)))
        assertEquals(3, navigation.getCurrentTab())
        assertEquals("https://community.app-domain.example/forum/topic", loaded(3))
        assertEquals(2, tabBar.value)
    }

    @Test
    fun withinTheSelectedTabAScreenPushedOverTheRootMakesWay() {
        navigation.push(WebViewFragment.newInstance("https://www.app-domain.example/home/a", 0, 0, 800, 2f, 0))
        // With a screen pushed over the home root and isTabScreen false, a URL of the current tab
        // pops back to the root and loads it there.
        assertTrue(open("https://www.app-domain.example/home/b", isTabScreen = false))
        assertTrue(navigation.isTabRoot(0))
        assertEquals("https://www.app-domain.example/home/b", loaded(0))
    }

    @Test
    fun otherUrlsAreLeftToTheCaller() {
        assertFalse(open("https://other.example/ideas/"))
        assertFalse(open("https://www.app-domain.example/tools/Vendors"))
        // The same home URL coming from a tab screen, with tab 0 already current, is left to the
        // caller, unlike the pushed-screen case.
        assertFalse(open("https://www.app-domain.example/home/b"))
        // A modal open is not taken here, even for a tab URL.
        assertFalse(open("https://www.app-domain.example/ideas/", extras = NavigationExtras(isModal = true)))
        assertEquals(0, navigation.getCurrentTab())
        assertTrue(roots.all { it.getWebViewModel().getLoadedUrl() == null })
        assertNull(tabBar.value)
    }
}
