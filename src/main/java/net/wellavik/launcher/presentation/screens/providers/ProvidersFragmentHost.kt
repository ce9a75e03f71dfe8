package net.wellavik.launcher.presentation.screens.providers

import androidx.fragment.app.Fragment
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
}
