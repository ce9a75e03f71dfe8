package net.wellavik.launcher.presentation.screens.providers

import androidx.fragment.app.Fragment
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment

interface ProvidersFragmentHost {
    fun popBackStack()
    fun selectTab(index: Int,)
    fun clearBackStack()
    fun setTabIndex(index: Int,)
    fun openCityFragment(params: Map<String, Any>, message: String, city: Provider.City?,)
    fun getInfoFragment(): Fragment
    fun showTab(index: Int?,)
    fun getCurrentFragment(): Fragment
    /**
     * link2 defaults to true and isMain to false; positional calls must keep this parameter order.
     */
    fun createWebViewFragmentInNativePart(link: String, group: Int, link2: Boolean = true, isMain: Boolean = false,)
    fun showFragmentBadge(index: Int)
    fun setCounter(index: Int?,)
    /**
     * Nullable, unlike getCurrentFragment, so callers must check the result.
     */
    fun getFragmentAt(index: Int,): Fragment?

    fun getHomeFragment(): Fragment
    fun createVendorsFragment(groupId: String, title: String, category: String, city: String, offset: Int,): VendorsFragment
    /**
     * Nullable, unlike createVendorsFragment; callers must handle a null result.
     */
    fun getVendorsFragment(groupId: String,): VendorsFragment?
}
