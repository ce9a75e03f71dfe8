package net.wellavik.launcher.presentation.screens.providers

import android.net.Uri
import androidx.fragment.app.Fragment
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment

interface ProvidersFragmentHost {
    fun refreshProviders()
    fun selectProvidersGroup(groupId: Int,)
    fun clearProvidersFilters()
    fun selectBottomTab(index: Int,)
    fun searchProviders(query: Map<String, Any>, groupId: String?, city: Provider.City?,)
    fun openProvidersFragment(): Fragment?
    fun setSelectedGroup(groupId: Int?,)
    fun openProvidersSearchFragment(): Fragment?
    /**
     * tabIndex defaults to 0, clearStack and clearBottomSheet to false; positional calls must keep this parameter order.
     */
    fun navigateToUrl(url: String?, tabIndex: Int = 0, clearStack: Boolean = false, clearBottomSheet: Boolean = false,)
    fun selectProvidersTab(index: Int)
    fun selectVendorGroup(groupId: Int?,)
    fun openProvidersTabFragment(index: Int,): Fragment?

    fun openProvidersHomeFragment(): Fragment?
    fun openVendorsSearch(title: String?, groupId: String?, sectorId: String?, city: String?, index: Int,): VendorsFragment
    fun openBroadSearch(broadSearch: String,): VendorsFragment

    /*
     * What the vendor directory asks of its host, most of it under the names above.
     */
    fun navigateBack()

    fun openWebView(url: String, tabIndex: Int) = navigateToUrl(url, tabIndex)

    /** The filters screen for the directory's search [filters] (its category among them) and [city]. */
    fun showFilters(filters: Map<String, Any>, title: String?, city: Provider.City?) = searchProviders(filters, title, city)

    /** Another vendor directory, searching with the directory URL [deepLink]. */
    fun directoryWebView(title: String?, groupId: String?, sectorId: String?, deepLink: String?, index: Int) {
        openVendorsSearch(title, groupId, sectorId, deepLink, index)
    }

    /**
     * The vendors page's favourites, those of the category [favoriteCategoryId] when given, on the
     * vendors tab (1), where the directory opens its pages without the new planner web view.
     */
    fun openFavorites(favoriteCategoryId: String?) {
        val favourites = Uri.parse("${EnvironmentUrls.webBaseUrl}/vendors/favourites").buildUpon()
        favoriteCategoryId?.let { favourites.appendQueryParameter("category", it) }
        openWebView(favourites.toString(), 1)
    }
}
