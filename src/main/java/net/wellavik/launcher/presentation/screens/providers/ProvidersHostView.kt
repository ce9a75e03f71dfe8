/*
 * Contract for the screen that hosts the vendor directory, covering header, busy and content
 * states, query and filters, plus the directory's own category, navigation and error callbacks.
 * getVendorDirectory and VendorDirectoryView.getHostView point at each other, so host and
 * directory can reach one another in either direction.
 */
package net.wellavik.launcher.presentation.screens.providers

import android.app.Activity

interface ProvidersHostView {
    fun setHeader(title: String, )
    fun showContent()
    fun hideBusy()
    fun hideContent()
    fun dismissHost()
    fun hideDirectory()
    fun setQuery(query: String)
    fun showNotice(message: String)
    fun showDirectory()
    fun setBusy(enabled: Boolean, message: String, )
    fun refreshHost()
    fun getVendorDirectory(): VendorDirectoryView
    fun scrollToTop()
    fun setFilter(filter: String)
    fun reloadDirectory()
    fun clearDirectory()
    fun applyFilters(filters: Map<String, Any>, reload: Boolean)
    fun getActivity(): Activity?

    /*
     * The vendor directory screen as its presenter (VendorsPresenter) and the main screen drive it.
     */
    var vendorsPresenter: VendorDirectoryView
    /**
     * groupId, sectorId and title are nullable here, whereas VendorDirectoryView exposes a
     * non-null groupId and title.
     */
    val groupId: String?
    val sectorId: String?
    val title: String?
    fun currentActivity(): Activity?
    fun showTitle(title: String)
    fun setupAdapter()
    fun onVendorsLoaded()
    fun refreshVendorList()
    fun refreshVendors()
    fun onConnectionError(isAnimated: Boolean, trackingInfo: String)
    fun onRetry()
    fun onLocationDisabled()
    fun openFilters()
    /**
     * The title is non-null while groupId and sectorId may be null, and resetNavigation comes with
     * the new category.
     */
    fun changeCategory(groupId: String?, sectorId: String?, title: String, resetNavigation: Boolean)
    fun openUrl(url: String)
    fun openVendorUrl(url: String)
    fun openDirectory(url: String)
}
