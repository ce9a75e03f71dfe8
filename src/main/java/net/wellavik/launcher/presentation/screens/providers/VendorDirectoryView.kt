/*
 * Contract for the vendor directory: the vendor list and its paging, search query, city, sort and
 * filter state, favourites and tracking, and the directory's load, retry and return steps. Entries
 * are read by offset through getVendor and getSpotlight and sized by getVendorCount and
 * getVendorTotal. getHostView reaches back to the ProvidersHostView that returns this object from
 * getVendorDirectory.
 */
package net.wellavik.launcher.presentation.screens.providers

import android.app.Activity
import net.wellavik.data.network.models.vendors.ProvidersTrackingParams
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.vendors.models.DirectoryVendorMetadata
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager

interface VendorDirectoryView {

    fun isLoading(): Boolean
    fun getVendorTotal(): Int
    fun showVendorLink(message: String)
    fun showVendorEmpty()
    fun dismissVendorDialog()
    fun loadMoreVendors()
    /**
     * Nullable: a directory may have no banner.
     */
    fun getBanner(): DirectoryVendorMetadata.Banner?
    fun showVendorSnack(message: String)
    fun refreshVendors()
    fun getSelectedVendorId(): String
    fun setPullToRefresh(enabled: Boolean)
    fun showVendorList()
    fun setCityFilter(city: Provider.City)
    fun isSaved(): Boolean
    fun setVendorFavourite(vendorId: String, saving: Boolean)
    fun setSponsoredVisible(visible: Boolean)
    fun clearVendors()
    fun hideVendorList()
    /**
     * Takes a MutableMap, so the implementation may change the caller's map, while
     * getTrackingParams hands back a Map typed read-only.
     */
    fun updateTracking(params: MutableMap<String, Any>, isError: Boolean)
    fun getSearchQuery(): String
    fun getTrackingParams(): Map<String, Any>
    fun setMapVisible(visible: Boolean)
    val groupId: String
    val title: String
    fun trackVendorView(vendorId: String, tracking: ProvidersTrackingParams)
    /**
     * Returns a non-null vendor, whereas getSpotlight for an offset may return null, so only
     * spotlight lookups need a null check.
     */
    fun getVendor(offset: Int): Provider.Vendor
    /**
     * Takes a numeric vendor id, unlike setVendorFavourite's String id; both callbacks default to
     * null, so callers may leave out either.
     */
    fun saveVendor(vendorId: Int, success: (() -> Unit)? = null, failed: (() -> Unit)? = null)
    fun setSortOption(type: CitySearchBoxListener?)
    fun resetVendors()
    fun applySort(order: String, filter: CitySearchBoxListener, reload: Boolean)
    fun setLoadingVisible(visible: Boolean)
    fun getVendorCount(): Int
    fun showDirectoryHeader()
    fun setCity(city: Provider.City)
    fun hasVendors(): Boolean
    fun openVendorAt(position: Int)
    fun isFullyLoaded(): Boolean
    fun setCityName(city: String)
    fun showFilterDialog()
    fun openVendorPage(url: String)
    fun getSpotlight(offset: Int): DirectoryVendorMetadata.SpotlightItem?
    fun getVendorInfo(): String
    fun getFullCityInfo()
    fun setQuery(query: String)
    fun getHostView(): ProvidersHostView
    fun getActivity(): Activity
    fun getGeolocationManager(): GeolocationManager

    /*
     * The search the directory screen starts, reloads and changes.
     */
    fun loadVendors()
    fun refresh()
    fun onRetry()
    fun stop()
    fun onEnter(isAnimated: Boolean)
    fun onReturn()
    fun setScrolled(scrolled: Boolean)
    fun currentSectorId(): String
    fun currentDeepLink(): String
    fun updateGroupId(groupId: String)
    fun updateSectorId(sectorId: String)
    fun updateCity(city: Provider.City?)
    fun reloadCategory()
    fun filterParams(): Map<String, Any>
    fun applyFilters(filters: MutableMap<String, Any>, indexPotentialClientReport: Boolean)
    fun loadUrl(url: String, isDeepLink: Boolean)
    /**
     * Here the failure callback is required, unlike saveVendor's optional one.
     */
    fun saveFavorite(position: Int, onFailed: () -> Unit)
}
