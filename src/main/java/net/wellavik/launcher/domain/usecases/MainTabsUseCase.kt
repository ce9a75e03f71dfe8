/*
 * Builds the app's list of main tabs, picking one of seven fixed layouts from feature flags on
 * each call to getMainTabs. Every layout reads its titles, URL patterns and URLs from string
 * resources through resolveString, which uses MainApplication.context, and each tab URL goes
 * through buildLocalizedUri to apply the configured web subdomain. getMainTabs is the only public
 * way to get tabs, and it records in planningTabPresent whether the chosen list holds a
 * PlanningTab, which isTasksTabEnabled then reports. getHomeUrl and getVendorsUrl return plain
 * https URLs without the subdomain step.
 */
package net.wellavik.launcher.domain.usecases

import android.net.Uri
import java.util.regex.Pattern
import net.wellavik.launcher.MainApplication
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.MenuTab
import net.wellavik.launcher.data.entities.maintab.PageTab
import net.wellavik.launcher.data.entities.maintab.PlanningTab
import net.wellavik.launcher.data.entities.maintab.TypedTab
import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * Being an object, its one piece of state, planningTabPresent, is a single value shared by every
 * caller in the process.
 */
object MainTabsUseCase {

    /**
     * Only getMainTabs writes this, so it stays false until the first call and afterwards reflects
     * the most recent list built, not any list a caller may still hold.
     */
    var planningTabPresent: Boolean = false
        private set

    /** The tasks show on the planning tab, so they have a tab when the last list had one. */
    fun isTasksTabEnabled() = planningTabPresent

    /**
     * Returns true if at least one element is a PlanningTab; an empty list gives false.
     */
    private fun containsPlanningTab(mainTabs: List<MainTab>) : Boolean {
        return mainTabs.any { it is PlanningTab }
    }

    // Replaces "www" with the configured web subdomain, or appends it to the first host label
    private fun buildLocalizedUri(idUrl: Int): Uri {
        val completeUrl = "https://${idUrl.resolveString()}"
        // The parsed Uri is only used to test for the www subdomain and to read the host; the
        // returned Uri is always parsed again from a rewritten or unchanged completeUrl.
        val uri = Uri.parse(completeUrl)
        // The takeIf receiver is this object, so it is never null and the branch depends only on
        // hasWwwSubdomain. The replacement runs on the whole URL with ignoreCase false, so every
        // lowercase "www" is swapped, in the path and query as well as the host.
        return takeIf { EnvironmentUrls.run { uri.hasWwwSubdomain() } }?.let {
            Uri.parse(
                completeUrl.replace(
                    @Suppress("SpellCheckingInspection")
                    "www",
                    EnvironmentUrls.webSubdomainPreference,
                    false
                )
            )
        } ?: let {
            // The first host label is everything before the first dot; for a host whose first
            // label is "shop" this is "shop".
            val subdomain = uri.host?.substringBefore(".")

            // Without a custom subdomain the URL is returned unchanged. With one, "shop." becomes
            // "shop" plus the preference plus ".". Because replace works on the whole string,
            // every "shop." in the path or query is rewritten too.
            if (EnvironmentUrls.isCustomWebSubdomain) {
                Uri.parse(completeUrl.replace(
                    "$subdomain.",
                    "$subdomain${EnvironmentUrls.webSubdomainPreference}.",
                    false))
            } else {
                Uri.parse(completeUrl)
            }
        }
    }

    /**
     * Reads the flags fresh on each call and builds a new list, so every call re-resolves the
     * strings, recompiles the patterns and rebuilds the URIs.
     */
    fun getMainTabs() : List<MainTab> {
        // Branches are checked top-down and the first true one wins, so the compact and regional
        // flags are only consulted when the planning flag is off.
        val tabs : List<MainTab> = when {
            // With the planning flag on: home and vendors typed gives getHomeAndVendorTypedTabs,
            // home typed only gives getHomeTypedTabs, vendors typed only gives
            // getVendorTypedCompactTabs, and neither gives getDefaultTabs.
            FeatureFlags.isPlanningTabEnabled() -> {
                when {
                    FeatureFlags.isHomeTypedTabEnabled() -> {
                        when (FeatureFlags.isVendorsTypedTabEnabled()) {
                            true -> getHomeAndVendorTypedTabs()
                            else -> getHomeTypedTabs()
                        }
                    }
                    // Reached only when the home typed flag is off.
                    FeatureFlags.isVendorsTypedTabEnabled() -> getVendorTypedCompactTabs()
                    else -> getDefaultTabs()
                }
            }
            // With the planning flag off, compact tabs win over the regional check in
            // getRegionalTabs.
            FeatureFlags.isCompactTabsEnabled() -> getCompactTabs()
            else -> getRegionalTabs()
        }

        // Each planning-flag layout has a PlanningTab at index 2 and no MenuTab, while the compact
        // and regional layouts end in a MenuTab and have no PlanningTab. So this is true exactly
        // when the planning branch was taken.
        planningTabPresent = containsPlanningTab(tabs)
        return tabs
    }

    /**
     * Four PageTabs and a closing MenuTab. It matches getStandardTabs except that the community
     * tab uses the dresses icon instead of the forums icon. The first tab pairs the planning title
     * with the home pattern and URL.
     */
    private fun getCompactTabs() : List<MainTab> {
        return listOf(
            PageTab(
                0,
                R.string.page_title_planning,
                R.drawable.prism_ic_tab_home,
                0,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_my-wedding', 0, 1);",
                Pattern.compile(R.string.pattern_home.resolveString()),
                buildLocalizedUri(R.string.url_home)
            ),
            PageTab(
                1,
                R.string.page_title_vendors,
                R.drawable.prism_ic_tab_search,
                1,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_vendors', 0, 1);",
                Pattern.compile(R.string.pattern_vendors.resolveString()),
                buildLocalizedUri(R.string.url_vendors)
            ),
            PageTab(
                2,
                R.string.page_title_inspiration,
                R.drawable.prism_ic_tab_inspo_2,
                2,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_inspiration', 0, 1);",
                Pattern.compile(R.string.pattern_inspiration.resolveString()),
                buildLocalizedUri(R.string.url_inspiration)
            ),
            PageTab(
                3,
                R.string.page_title_community,
                R.drawable.prism_ic_tab_dresses,
                3,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_community', 0, 1);",
                Pattern.compile(R.string.pattern_community.resolveString()),
                buildLocalizedUri(R.string.url_community)
            ),
            createMenuTab(4)
        )
    }

    /**
     * Five tabs with no MenuTab. The PlanningTab takes no pattern, URL or fourth number, so the
     * page tabs' fourth argument runs 0 to 3 while their ids run 0, 1, 3, 4.
     */
    private fun getDefaultTabs() : List<MainTab> {
        return listOf(
            PageTab(
                0,
                R.string.page_title_home,
                R.drawable.prism_ic_tab_home,
                0,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_my-wedding', 0, 1);",
                Pattern.compile(R.string.pattern_home.resolveString()),
                buildLocalizedUri(R.string.url_home)
            ),
            PageTab(
                1,
                R.string.page_title_vendors,
                R.drawable.prism_ic_tab_search,
                1,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_vendors', 0, 1);",
                Pattern.compile(R.string.pattern_vendors.resolveString()),
                buildLocalizedUri(R.string.url_vendors)
            ),
            PlanningTab(
                2,
                R.string.page_title_planning,
                R.drawable.prism_ic_tab_planner,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_planning', 0, 1);"
            ),
            PageTab(
                3,
                R.string.page_title_inspiration,
                R.drawable.prism_ic_tab_inspo_2,
                2,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_inspiration', 0, 1);",
                Pattern.compile(R.string.pattern_inspiration.resolveString()),
                buildLocalizedUri(R.string.url_inspiration)
            ),
            PageTab(
                4,
                R.string.page_title_community,
                R.drawable.prism_ic_tab_forums,
                3,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_community', 0, 1);",
                Pattern.compile(R.string.pattern_community.resolveString()),
                buildLocalizedUri(R.string.url_community)
            )
        )
    }

    /**
     * Same shape as getStandardTabs except that the vendors tab is a TypedTab of type VENDORS. It
     * is reached only through getRegionalTabs when the regional vendors flag is on.
     */
    private fun getVendorTypedTabs() : List<MainTab> {
        return listOf(
            PageTab(
                0,
                R.string.page_title_planning,
                R.drawable.prism_ic_tab_home,
                0,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_my-wedding', 0, 1);",
                Pattern.compile(R.string.pattern_home.resolveString()),
                    buildLocalizedUri(R.string.url_home)
            ),
            TypedTab(
                1,
                R.string.page_title_vendors,
                R.drawable.prism_ic_tab_search,
                TypedTab.TabType.VENDORS,
                1,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_vendors', 0, 1);",
                Pattern.compile(R.string.pattern_vendors.resolveString()),
                buildLocalizedUri(R.string.url_vendors)
            ),
            PageTab(
                2,
                R.string.page_title_inspiration,
                R.drawable.prism_ic_tab_inspo_2,
                2,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_inspiration', 0, 1);",
                Pattern.compile(R.string.pattern_inspiration.resolveString()),
                buildLocalizedUri(R.string.url_inspiration)
            ),
            PageTab(
                3,
                R.string.page_title_community,
                R.drawable.prism_ic_tab_forums,
                3,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_community', 0, 1);",
                Pattern.compile(R.string.pattern_community.resolveString()),
                buildLocalizedUri(R.string.url_community)
            ),
            createMenuTab(4)
        )
    }

    /**
     * Same order as getDefaultTabs, but the first tab is a TypedTab of type HOME; vendors stays a
     * plain PageTab.
     */
    private fun getHomeTypedTabs() : List<MainTab> {
        return listOf(
            TypedTab(
                0,
                R.string.page_title_home,
                R.drawable.prism_ic_tab_home,
                TypedTab.TabType.HOME,
                0,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_my-wedding', 0, 1);",
                Pattern.compile(R.string.pattern_home.resolveString()),
                buildLocalizedUri(R.string.url_home)
            ),
            PageTab(
                1,
                R.string.page_title_vendors,
                R.drawable.prism_ic_tab_search,
                1,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_vendors', 0, 1);",
                Pattern.compile(R.string.pattern_vendors.resolveString()),
                buildLocalizedUri(R.string.url_vendors)
            ),
            PlanningTab(
                2,
                R.string.page_title_planning,
                R.drawable.prism_ic_tab_planner,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_planning', 0, 1);"
            ),
            PageTab(
                3,
                R.string.page_title_inspiration,
                R.drawable.prism_ic_tab_inspo_2,
                2,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_inspiration', 0, 1);",
                Pattern.compile(R.string.pattern_inspiration.resolveString()),
                buildLocalizedUri(R.string.url_inspiration)
            ),
            PageTab(
                4,
                R.string.page_title_community,
                R.drawable.prism_ic_tab_forums,
                3,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_community', 0, 1);",
                Pattern.compile(R.string.pattern_community.resolveString()),
                buildLocalizedUri(R.string.url_community)
            )
        )
    }

    /**
     * Both the home tab (HOME) and the vendors tab (VENDORS) are TypedTabs; the planning,
     * inspiration and community tabs match getDefaultTabs.
     */
    private fun getHomeAndVendorTypedTabs() : List<MainTab> {
        return listOf(
            TypedTab(
                0,
                R.string.page_title_home,
                R.drawable.prism_ic_tab_home,
                TypedTab.TabType.HOME,
                0,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_my-wedding', 0, 1);",
                Pattern.compile(R.string.pattern_home.resolveString()),
                buildLocalizedUri(R.string.url_home)
            ),
            TypedTab(
                1,
                R.string.page_title_vendors,
                R.drawable.prism_ic_tab_search,
                TypedTab.TabType.VENDORS,
                1,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_vendors', 0, 1);",
                Pattern.compile(R.string.pattern_vendors.resolveString()),
                buildLocalizedUri(R.string.url_vendors)
            ),
            PlanningTab(
                2,
                R.string.page_title_planning,
                R.drawable.prism_ic_tab_planner,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_planning', 0, 1);"
            ),
            PageTab(
                3,
                R.string.page_title_inspiration,
                R.drawable.prism_ic_tab_inspo_2,
                2,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_inspiration', 0, 1);",
                Pattern.compile(R.string.pattern_inspiration.resolveString()),
                buildLocalizedUri(R.string.url_inspiration)
            ),
            PageTab(
                4,
                R.string.page_title_community,
                R.drawable.prism_ic_tab_forums,
                3,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_community', 0, 1);",
                Pattern.compile(R.string.pattern_community.resolveString()),
                buildLocalizedUri(R.string.url_community)
            )
        )
    }

    /**
     * Five tabs with a PlanningTab at index 2 and no MenuTab; only the vendors tab is typed
     * (VENDORS), and home stays a plain PageTab.
     */
    private fun getVendorTypedCompactTabs() : List<MainTab> {
        return listOf(
            PageTab(
                0,
                R.string.page_title_home,
                R.drawable.prism_ic_tab_home,
                0,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_my-wedding', 0, 1);",
                Pattern.compile(R.string.pattern_home.resolveString()),
                buildLocalizedUri(R.string.url_home)
            ),
            TypedTab(
                1,
                R.string.page_title_vendors,
                R.drawable.prism_ic_tab_search,
                TypedTab.TabType.VENDORS,
                1,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_vendors', 0, 1);",
                Pattern.compile(R.string.pattern_vendors.resolveString()),
                buildLocalizedUri(R.string.url_vendors)
            ),
            PlanningTab(
                2,
                R.string.page_title_planning,
                R.drawable.prism_ic_tab_planner,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_planning', 0, 1);"
            ),
            PageTab(
                3,
                R.string.page_title_inspiration,
                R.drawable.prism_ic_tab_inspo_2,
                2,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_inspiration', 0, 1);",
                Pattern.compile(R.string.pattern_inspiration.resolveString()),
                buildLocalizedUri(R.string.url_inspiration)
            ),
            PageTab(
                4,
                R.string.page_title_community,
                R.drawable.prism_ic_tab_forums,
                3,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_community', 0, 1);",
                Pattern.compile(R.string.pattern_community.resolveString()),
                buildLocalizedUri(R.string.url_community)
            )
        )
    }

    /**
     * The final fallback, used when the planning, compact and regional vendors flags are all off.
     * It has four PageTabs with ids and fourth numbers 0 to 3, plus a MenuTab at id 4.
     */
    private fun getStandardTabs() : List<MainTab> {
        return listOf(
            PageTab(
                0,
                R.string.page_title_planning,
                R.drawable.prism_ic_tab_home,
                0,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_my-wedding', 0, 1);",
                Pattern.compile(R.string.pattern_home.resolveString()),
                buildLocalizedUri(R.string.url_home)
            ),
            PageTab(
                1,
                R.string.page_title_vendors,
                R.drawable.prism_ic_tab_search,
                1,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_vendors', 0, 1);",
                Pattern.compile(R.string.pattern_vendors.resolveString()),
                buildLocalizedUri(R.string.url_vendors)
            ),
            PageTab(
                2,
                R.string.page_title_inspiration,
                R.drawable.prism_ic_tab_inspo_2,
                2,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_inspiration', 0, 1);",
                Pattern.compile(R.string.pattern_inspiration.resolveString()),
                buildLocalizedUri(R.string.url_inspiration)
            ),
            PageTab(
                3,
                R.string.page_title_community,
                R.drawable.prism_ic_tab_forums,
                3,
                "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_community', 0, 1);",
                Pattern.compile(R.string.pattern_community.resolveString()),
                buildLocalizedUri(R.string.url_community)
            ),
            createMenuTab(4)
        )
    }

    /**
     * Every caller passes 4, placing the menu tab last after four content tabs.
     */
    private fun createMenuTab(id: Int) : MenuTab {
        return MenuTab(id, R.string.page_title_menu, R.drawable.prism_ic_tab_more)
    }

    /**
     * Unlike the tab URLs, this string skips buildLocalizedUri, so no subdomain replacement or
     * appending is applied.
     */
    fun getHomeUrl() = "https://${R.string.url_home.resolveString()}"

    /**
     * Needs MainApplication.context to be available before any tab or URL is built. Android's
     * getString throws Resources.NotFoundException for an id it cannot resolve.
     */
    private fun Int.resolveString() : String {
        return MainApplication.context.getString(this)
    }

    @Suppress("unused")
    fun getVendorsUrl() = "https://${R.string.url_vendors.resolveString()}"

    /**
     * Reached only when both the planning and compact flags are off; the regional vendors flag
     * then picks the vendor-typed layout or the standard one.
     */
    private fun getRegionalTabs() = if (FeatureFlags.isRegionalVendorsTypedTabEnabled()) getVendorTypedTabs() else getStandardTabs()
}
