/*
 * Runs the tab navigation on a real fragment manager under Robolectric: each Page logs the
 * lifecycle calls it gets, and the tests compare that log and the fragments' added and hidden
 * states after switching tabs, pushing, going back and replacing a tab's root. Fragment
 * transactions run on the main looper, so every check follows idle.
 */
package net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import net.wellavik.launcher.presentation.core.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlannerDeepNavigationTest {

    /** A screen that records what the navigation tells it. */
    class Page(private val name: String, private val log: MutableList<String>) : BaseFragment() {
        /**
         * Each callback appends the page's name, the event and, for enter, whether it was
         * animated, giving the order asserted below.
         */
        override fun onEnter(isAnimated: Boolean) = log.plusAssign("$name enter $isAnimated")
        override fun onReturn() = log.plusAssign("$name return")
        override fun onLeave() = log.plusAssign("$name leave")
        override fun onExit() = log.plusAssign("$name exit")
        override fun onBackground() = log.plusAssign("$name background")
    }

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val log = mutableListOf<String>()
    private val home = Page("home", log)
    private val vendors = Page("vendors", log)
    /**
     * Tab 0 gets home and tab 1 vendors as roots before start; the container is the activity's
     * content view.
     */
    private val navigation = PlannerDeepNavigation().apply {
        initialize(activity, android.R.id.content)
        setTabScreen(0, home)
        setTabScreen(1, vendors)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun eachTabKeepsItsRootAndOnlyTheCurrentTabShows() {
        navigation.start()
        idle()
        assertTrue(home.isAdded && !home.isHidden)
        // A tab's root is added only when the tab is first shown.
        assertFalse(vendors.isAdded)

        navigation.navigateToTab(1)
        idle()
        assertEquals(1, navigation.getCurrentTab())
        assertTrue(home.isHidden)
        assertTrue(vendors.isAdded && !vendors.isHidden)
        assertEquals(listOf(home, vendors), navigation.getScreens())
        assertSame(vendors, navigation.currentScreen)

        navigation.navigateToTab(0)
        idle()
        assertTrue(vendors.isHidden && !home.isHidden)
        // Leaving a tab sends background and coming back sends return; first showings are not
        // animated.
        assertEquals(
            listOf("home enter false", "home background", "vendors enter false", "vendors background", "home return"),
            log,
        )
    }

    @Test
    fun pushAndPopReportTheTabAndWhetherItIsAtItsRoot() {
        // Subscribed before any push or back, so each emission is recorded.
        val added = navigation.getScreenAdded().test()
        val previousShown = navigation.getPreviousScreenShown().test()
        navigation.start()
        val detail = Page("detail", log)

        navigation.push(detail, tag = "detail")
        idle()
        // Pushing on tab 0 emits that tab's index.
        added.assertValues(0)
        assertFalse(navigation.isTabRoot(0))
        assertFalse(navigation.isCurrentScreenRoot(0))
        assertTrue(navigation.isTabRoot(1))
        assertSame(detail, navigation.currentFragment())
        assertSame(detail, activity.supportFragmentManager.findFragmentByTag("detail"))
        assertTrue(home.isHidden)
        // A pushed screen above the root makes back possible.
        assertTrue(navigation.canGoBack(false, false))

        navigation.goBack()
        idle()
        previousShown.assertValues(0)
        assertFalse(detail.isAdded)
        assertFalse(home.isHidden)
        assertTrue(navigation.isCurrentScreenRoot(0))
        // Push leaves home and enters detail animated; going back exits detail and returns to
        // home.
        assertEquals(listOf("home enter false", "home leave", "detail enter true", "detail exit", "home return"), log)

        // The root stays: nothing to pop
        assertFalse(navigation.pop())
        // Still one emission: the failed pop shows no previous screen.
        previousShown.assertValueCount(1)
    }

    @Test
    fun aScreenPushedOnAnotherTabWaitsThereAndARootReplacementDropsTheStack() {
        navigation.start()
        val search = Page("search", log)
        navigation.addFragment(search, 1, "search")
        idle()
        // Pushed on a tab that isn't current, the screen is only recorded in that tab's stack.
        assertFalse(search.isAdded)
        assertEquals(listOf(vendors, search), navigation.getTabEntries(1))

        navigation.navigateToTab(1)
        idle()
        assertTrue(search.isAdded && !search.isHidden)
        // Only the top of a tab's stack is added; the root beneath stays out.
        assertFalse(vendors.isAdded)

        val hub = Page("hub", log)
        navigation.replaceTabScreen(hub, 1, "hub")
        idle()
        // Replacing the root leaves only the new screen, and search is removed from the fragment
        // manager.
        assertEquals(listOf(hub), navigation.getTabEntries(1))
        assertFalse(search.isAdded)
        assertTrue(hub.isAdded && !hub.isHidden)
    }
}
