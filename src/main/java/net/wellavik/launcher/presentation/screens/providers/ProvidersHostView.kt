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
    /**
     * Links back through VendorDirectoryView.getHostView, so host and directory refer to each
     * other.
     */
    fun getVendorDirectory(): VendorDirectoryView
    fun showHost()
    fun setFilter(filter: String)
    fun reloadDirectory()
    fun clearDirectory()
    fun applyFilters(filters: Map<String, Any>, reload: Boolean)
    fun getActivity(): Activity
}
