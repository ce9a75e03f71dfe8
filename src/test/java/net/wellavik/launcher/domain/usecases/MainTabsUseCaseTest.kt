/*
 * Checks that MainTabsUseCase builds its tab list from boolean feature flags and its section URLs
 * from the web subdomain setting, both read from the default shared preferences. Flags live under
 * "FeatureFlags$<name>" keys. tabsFor wipes the preferences, writes one flag set, builds the list
 * and renders it as a line of tab kinds followed by planningTabPresent. That way each assertion
 * pins the order, the kinds and the planning flag at once.
 */
package net.wellavik.launcher.domain.usecases

import android.preference.PreferenceManager
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.MenuTab
import net.wellavik.launcher.data.entities.maintab.PageTab
import net.wellavik.launcher.data.entities.maintab.PlanningTab
import net.wellavik.launcher.data.entities.maintab.SectionMainTab
import net.wellavik.launcher.data.entities.maintab.TypedTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainTabsUseCaseTest {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Names in on are stored as true and those in off as false; commit writes synchronously, so
     * getMainTabs sees them right after.
     */
    private fun flags(vararg on: String, off: List<String> = emptyList()) {
        val editor = preferences.edit()
        on.forEach { editor.putBoolean("FeatureFlags\$$it", true) }
        off.forEach { editor.putBoolean("FeatureFlags\$$it", false) }
        editor.commit()
    }

    /**
     * A typed tab shows its type's name, the other known kinds a lowercase word, and an unknown
     * kind "?", so a failure message names it.
     */
    private fun kinds(tabs: List<MainTab>) = tabs.joinToString(" ") {
        when (it) {
            is TypedTab -> it.type.name
            is PageTab -> "page"
            is PlanningTab -> "planning"
            is MenuTab -> "menu"
            else -> "?"
        }
    }

    private fun tabsFor(vararg on: String, off: List<String> = emptyList()): String {
        // Without the clear, flags written for an earlier case would still be set for this one.
        preferences.edit().clear().commit()
        flags(*on, off = off)
        val tabs = MainTabsUseCase.getMainTabs()
        return kinds(tabs) + " | planning tab: " + MainTabsUseCase.planningTabPresent
    }

    @Test
    fun theTabListFollowsTheFlags() {
        // Defaults: regional tabs with the typed vendors tab
        assertEquals("page VENDORS page page menu | planning tab: false", tabsFor())
        // Only turning the regional flag off replaces VENDORS with a page tab, so that typed tab
        // is on by default.
        assertEquals(
            "page page page page menu | planning tab: false",
            tabsFor(off = listOf("isRegionalVendorsTypedTabEnabled"))
        )
        assertEquals("page page page page menu | planning tab: false", tabsFor("isCompactTabsEnabled"))
        // With both flags, the planning tab takes the third place and the list ends without a menu
        // tab, unlike the compact flag alone.
        assertEquals(
            "page page planning page page | planning tab: true",
            tabsFor("isPlanningTabEnabled", "isCompactTabsEnabled")
        )
        assertEquals(
            "page VENDORS planning page page | planning tab: true",
            tabsFor("isPlanningTabEnabled", "isVendorsTypedTabEnabled")
        )
        // The home and vendors typed flags each turn only their own slot into a typed tab, as the
        // next case combines them.
        assertEquals(
            "HOME page planning page page | planning tab: true",
            tabsFor("isPlanningTabEnabled", "isHomeTypedTabEnabled")
        )
        assertEquals(
            "HOME VENDORS planning page page | planning tab: true",
            tabsFor("isPlanningTabEnabled", "isHomeTypedTabEnabled", "isVendorsTypedTabEnabled")
        )
    }

    @Test
    fun tabUrlsTakeTheWebSubdomainSetting() {
        // Keeps only SectionMainTab entries, which the first assertion expects to be four.
        fun urls() = MainTabsUseCase.getMainTabs().filterIsInstance<SectionMainTab>().map { it.homeUri.toString() }

        // By default every section is on the www host except the forum, which has its own
        // community host.
        assertEquals(
            listOf(
                "https://www.app-domain.example/home/",
                "https://www.app-domain.example/vendors/",
                "https://www.app-domain.example/ideas/",
                "https://community.app-domain.example/forum/",
            ),
            urls()
        )

        // A custom subdomain replaces "www" and is appended to any other first label
        preferences.edit().putString("App\$DomainWeb", "qa").commit()
        assertEquals(
            listOf(
                "https://qa.app-domain.example/home/",
                "https://qa.app-domain.example/vendors/",
                "https://qa.app-domain.example/ideas/",
                "https://communityqa.app-domain.example/forum/",
            ),
            urls()
        )
        // getHomeUrl is expected to stay on www even with the custom subdomain set.
        assertEquals("https://www.app-domain.example/home/", MainTabsUseCase.getHomeUrl())
    }
}
