/*
 * Callers ask these boolean switches whether to show tabs, navigation styles, menus and other
 * behaviour. Nearly all of them read a preference on every call, so a change in preferences shows
 * up at the next read.
 */
package net.wellavik.launcher.commons.utils

import net.wellavik.launcher.MainApplication
import net.wellavik.launcher.commons.data.utils.PrefsHelper
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager

/**
 * The app's feature switches. Each one is read from the app's preferences under the key
 * "FeatureFlags$" followed by its name (for example "FeatureFlags$isPlanningTabEnabled"), with the
 * default written beside it. The flags named after a remote-config key read RemoteConfigManager.
 */
object FeatureFlags {

    /**
     * Reads through MainApplication.context, so a flag can be read only after
     * MainApplication.onCreate has set it. A key never stored reads as the given default, which is
     * false unless stated.
     */
    private fun flag(name: String, default: Boolean = false): Boolean =
        PrefsHelper.getBoolean(MainApplication.context, "FeatureFlags\$$name", default)

    // Tabs
    fun isPlanningTabEnabled() = flag("isPlanningTabEnabled")
    fun isHomeTypedTabEnabled() = flag("isHomeTypedTabEnabled")
    fun isVendorsTypedTabEnabled() = flag("isVendorsTypedTabEnabled")
    fun isCompactTabsEnabled() = flag("isCompactTabsEnabled")
    /**
     * This one defaults to true: unlike the other tab flags, it is on unless a false is stored.
     */
    fun isRegionalVendorsTypedTabEnabled() = flag("isRegionalVendorsTypedTabEnabled", true)
    fun isCustomTabPositionEnabled() = flag("isCustomTabPositionEnabled")
    fun isHomeWebViewFragmentEnabled() = flag("isHomeWebViewFragmentEnabled")
    fun isNativeSearchTabEnabled() = flag("isNativeSearchTabEnabled")
    fun isInfo() = flag("isInfo")
    fun isFavorites() = flag("isFavorites")

    // Navigation
    fun isDeepNavigationEnabled() = flag("isDeepNavigationEnabled", true)
    fun isNewNavigationEnabled() = flag("isNewNavigationEnabled")
    fun isTabsNavigationEnabled() = flag("isTabsNavigationEnabled")
    fun isHierarchicalNavigationEnabled() = flag("isHierarchicalNavigationEnabled")
    fun isNewUrlLoadingEnabled() = flag("isNewUrlLoadingEnabled")
    /**
     * This is a property, but it still reads the preference each time it is accessed.
     */
    val isNewPlannerWebViewReady: Boolean
        get() = flag("isNewPlannerWebViewReady")

    // Menu, login and sections
    fun isNewMenuEnabled() = flag("isNewMenuEnabled")
    fun isNativeMenuEnabled() = flag("isNativeMenuEnabled")
    fun isNewLoginFlow() = flag("isNewLoginFlow")
    fun isPanelEnabled() = flag("isPanelEnabled")
    /**
     * The inbox, forum and links-layer flags default to true, so these sections show unless a
     * false is stored.
     */
    fun isInboxEnabled() = flag("isInboxEnabled", true)
    fun isForumEnabled() = flag("isForumEnabled", true)
    fun isLinksLayerEnabled() = flag("isLinksLayerEnabled", true)
    fun isMultileadEnabled() = flag("isMultileadEnabled")
    fun isReviewsPromptDisabled() = flag("isReviewsPromptDisabled")
    fun isExperimentTrackingEnabled() = flag("isExperimentTrackingEnabled")
    fun isGlobalApp() = flag("isGlobalApp")
    fun useCustomFont() = flag("useCustomFont")
    val isHappyMomentsEnabled: Boolean
        get() = flag("isHappyMomentsEnabled")

    // Vendor directory
    val isWeddingReady: Boolean
        get() = flag("isWeddingReady", true)
    val isCollapsingHeaderReady: Boolean
        get() = flag("isCollapsingHeaderReady")
    /**
     * Defaults to true, while the expanded-filters flag below defaults to false.
     */
    fun isFiltersEnabled() = flag("isFiltersEnabled", true)
    fun isFiltersExpandedEnabled() = flag("isFiltersExpandedEnabled")
    /**
     * This is another name for isFiltersExpandedEnabled. Both read the same key, so they always
     * agree.
     */
    fun isExpandedFiltersEnabled() = isFiltersExpandedEnabled()
    fun isProvidersRatesEnabled() = flag("isProvidersRatesEnabled")
    fun vendorsUrlParam() = flag("vendorsUrlParam")

    // Registration
    fun usesShortNames() = flag("usesShortNames")
    /**
     * This flag and usesShortNames use separate keys, so they can differ.
     */
    fun allowsShortNames() = flag("allowsShortNames")

    // Debug
    fun isDebugBuild() = flag("isDebugBuild")
    /**
     * This key is separate from isDebugBuild. MainApplication picks its logging tree only from
     * isDebugBuild.
     */
    fun isOnDebugMode() = flag("isOnDebugMode")

    // Deep links
    fun isAddressCollectorEnabled() = flag("isAddressCollectorEnabled", true)
    /**
     * Defaults to true, as the address-collector flag does.
     */
    fun isAuthRequestEnabled() = flag("isAuthRequestEnabled", true)

    // Remote config
    fun isNativeHomeEnabled() = RemoteConfigManager.isNativeHomescreenEnabled
    /**
     * Like isNativeHomeEnabled above, this uses no preference key. It returns what
     * RemoteConfigManager currently holds, so it follows the fetched remote config.
     */
    fun isNativeInboxEnabled() = RemoteConfigManager.isNativeInboxConversationEnabled
}
