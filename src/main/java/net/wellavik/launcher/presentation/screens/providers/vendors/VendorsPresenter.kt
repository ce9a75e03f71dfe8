package net.wellavik.launcher.presentation.screens.providers.vendors

import android.app.Activity
import android.net.Uri
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.data.network.models.vendors.ProvidersTrackingParams
import net.wellavik.data.network.vendors.DirectoryApi
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.providers.CitySearchBoxListener
import net.wellavik.launcher.presentation.screens.providers.ProvidersHostView
import net.wellavik.launcher.presentation.screens.providers.VendorDirectoryView
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.vendors.models.DirectoryVendorMetadata
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.planner.ui.views.connectionerror.ErrorStateAction

/**
 * The vendor directory's presenter. It loads the vendors of a category (group and sector), or of a
 * [broadSearch] text, in a city and with the applied filters, [PAGE_SIZE] at a time from the
 * backend's directory search, and saves favourites; [ui] shows them. A [deepLink] (a directory
 * URL) gives the search its parameters instead. The category, city and filters are also kept in
 * the shared [VendorsSearchState]. The screen itself navigates ([ui] opens what is tapped) and
 * the main screen shows the chat, so [deepNavigation] and [chatEntry] are not used here.
 */
class VendorsPresenter(
    private val ui: ProvidersHostView,
    groupId: String,
    sectorId: String,
    title: String,
    deepLink: String,
    private val broadSearch: String,
    private val trackingManager: TrackingHelper,
    private val geolocationManager: GeolocationManager,
    @Suppress("UNUSED_PARAMETER") deepNavigation: PlannerDeepNavigation,
    @Suppress("UNUSED_PARAMETER") chatEntry: ChatManager?,
    private val api: DirectoryApi = DirectoryApi.create(),
) : VendorDirectoryView, ErrorStateAction {

    override var groupId: String = groupId
        private set
    override var title: String = title
        private set
    private var sectorId = sectorId
    private var deepLink = deepLink
    private var city: Provider.City? = null
    private var filters: Map<String, Any> = emptyMap()
    // The search parameters a directory URL gave, which stand for the category and filters
    private var urlParams: Map<String, String>? = null

    private val vendors = mutableListOf<Provider.Vendor>()
    private var total = 0
    private var offset = 0
    private var loading = false
    private var scrolled = false
    private var pullToRefresh = false
    private val calls = CompositeDisposable()
    private var search: Disposable? = null

    override fun loadVendors() {
        ui.showTitle(title)
        if (deepLink.isNotEmpty()) loadUrl(deepLink, true) else load(0)
    }

    /** Loads the search again from its first page. */
    override fun refresh() {
        search?.dispose()
        loading = false
        load(0)
    }

    /** Loads the page asked for last (the one that failed) again. */
    override fun onRetry() = load(offset)

    override fun stop() {
        calls.clear()
        loading = false
    }

    override fun onEnter(isAnimated: Boolean) = showTopUnlessScrolled()

    override fun onReturn() = showTopUnlessScrolled()

    private fun showTopUnlessScrolled() {
        if (!scrolled) ui.scrollToTop()
    }

    override fun setScrolled(scrolled: Boolean) {
        this.scrolled = scrolled
    }

    override fun currentSectorId(): String = sectorId

    override fun currentDeepLink(): String = deepLink

    override fun updateGroupId(groupId: String) {
        this.groupId = groupId
    }

    override fun updateSectorId(sectorId: String) {
        this.sectorId = sectorId
    }

    override fun updateCity(city: Provider.City?) {
        this.city = city
        VendorsSearchState.updateCity(city)
    }

    /** Searches the category just set, in the title the shared state holds for it, with no filters. */
    override fun reloadCategory() {
        VendorsSearchState.getTitle()?.let { title = it }
        urlParams = null
        filters = emptyMap()
        VendorsSearchState.updateFilters(null)
        refresh()
    }

    override fun filterParams(): Map<String, Any> =
        mapOf<String, Any>("id_grupo" to groupId, "id_sector" to sectorId) + filters

    /**
     * Searches the category with [filters] from the first page; a filter's several values go
     * comma-separated.
     */
    override fun applyFilters(filters: MutableMap<String, Any>, indexPotentialClientReport: Boolean) {
        this.filters = filters
        urlParams = null
        VendorsSearchState.updateFilters(filters)
        refresh()
    }

    /**
     * Searches with the parameters of the directory [url]; one opened as the screen's deep link
     * stays its deep link.
     */
    override fun loadUrl(url: String, isDeepLink: Boolean) {
        if (isDeepLink) deepLink = url
        val uri = Uri.parse(url)
        urlParams = uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        refresh()
    }

    private fun searchParams(offset: Int): Map<String, String> {
        val params = urlParams ?: (filterParams() + mapOf("townId" to city?.townId.orEmpty(), "q" to broadSearch))
            .mapValues { (_, value) -> if (value is Collection<*>) value.joinToString(",") else value.toString() }
        return params.filterValues { it.isNotEmpty() } + mapOf("offset" to "$offset", "limit" to "$PAGE_SIZE")
    }

    private fun load(offset: Int) {
        if (loading) return
        loading = true
        this.offset = offset
        search = api.search(searchParams(offset))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                loading = false
                if (offset == 0) vendors.clear()
                vendors.addAll(page.vendors)
                total = page.total
                ui.onVendorsLoaded()
            }, {
                loading = false
                ui.onConnectionError(true, SEARCH_PATH)
            })
            .also { calls.add(it) }
    }

    override fun saveFavorite(position: Int, onFailed: () -> Unit) =
        saveVendor(getVendor(position).id, failed = onFailed)

    override fun saveVendor(vendorId: Int, success: (() -> Unit)?, failed: (() -> Unit)?) {
        calls.add(
            api.saveFavourite(vendorId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    setVendorFavourite(vendorId.toString(), true)
                    success?.invoke()
                }, { failed?.invoke() })
        )
    }

    override fun setVendorFavourite(vendorId: String, saving: Boolean) {
        vendors.filter { it.id.toString() == vendorId }.forEach { it.saved = saving }
        ui.refreshVendorList()
    }

    /** Loads the next page (the list asks once its last loaded row is shown). */
    override fun loadMoreVendors() {
        if (vendors.size < total) load(vendors.size)
    }

    /** A tap on the row at [position] of the list (after its header) opens that vendor's page. */
    override fun openVendorAt(position: Int) = ui.openVendorUrl(getVendor(position - 1).url)

    override fun trackVendorView(vendorId: String, tracking: ProvidersTrackingParams) =
        trackingManager.sendProvidersParams(tracking)

    override fun getVendor(offset: Int): Provider.Vendor = vendors[offset]

    override fun getVendorCount(): Int = vendors.size

    override fun hasVendors(): Boolean = vendors.isNotEmpty()

    override fun getVendorTotal(): Int = total

    /** Whether the search's whole result is loaded, so no page is left to wait for. */
    override fun isFullyLoaded(): Boolean = vendors.size >= total

    override fun isLoading(): Boolean = loading

    override fun setPullToRefresh(enabled: Boolean) {
        pullToRefresh = enabled
    }

    override fun refreshVendors() = refresh()

    override fun resetVendors() = refresh()

    override fun clearVendors() {
        vendors.clear()
        total = 0
        ui.onVendorsLoaded()
    }

    override fun setCity(city: Provider.City) = updateCity(city)

    override fun setCityFilter(city: Provider.City) = updateCity(city)

    override fun getSearchQuery(): String = broadSearch

    override fun getTrackingParams(): Map<String, Any> = filterParams()

    override fun showFilterDialog() = ui.openFilters()

    override fun openVendorPage(url: String) = ui.openVendorUrl(url)

    override fun getHostView(): ProvidersHostView = ui

    override fun getActivity(): Activity = checkNotNull(ui.currentActivity()) { "The directory is not shown" }

    override fun getGeolocationManager(): GeolocationManager = geolocationManager

    // The directory sends no banner, spotlight or selection
    override fun getBanner(): DirectoryVendorMetadata.Banner? = null

    override fun getSpotlight(offset: Int): DirectoryVendorMetadata.SpotlightItem? = null

    override fun getSelectedVendorId(): String = ""

    override fun isSaved(): Boolean = false

    // Parts of the directory contract this screen does not show: map, sorting, sponsored
    // vendors, dialogs and messages of their own, the city's name and details
    override fun showVendorLink(message: String) {}
    override fun showVendorEmpty() {}
    override fun dismissVendorDialog() {}
    override fun showVendorSnack(message: String) {}
    override fun showVendorList() {}
    override fun hideVendorList() {}
    override fun setSponsoredVisible(visible: Boolean) {}
    override fun setMapVisible(visible: Boolean) {}
    override fun setLoadingVisible(visible: Boolean) {}
    override fun showDirectoryHeader() {}
    override fun updateTracking(params: MutableMap<String, Any>, isError: Boolean) {}
    override fun setSortOption(type: CitySearchBoxListener?) {}
    override fun applySort(order: String, filter: CitySearchBoxListener, reload: Boolean) {}
    override fun setCityName(city: String) {}
    override fun setQuery(query: String) {}
    override fun getVendorInfo(): String = ""
    override fun getFullCityInfo() {}

    companion object {
        const val PAGE_SIZE = 10
        private const val SEARCH_PATH = "directory/search"
    }
}
