/*
 * Contract for the vendors section: show, hide, expand, collapse, scroll, reload, empty state and
 * a filter toggle; setVendorLoading declares IllegalAccessException.
 */
package net.wellavik.launcher.presentation.screens.providers

interface VendorsView {
    fun hideVendors()
    fun showVendors()
    fun scrollToTop()
    fun expandVendors()
    @Throws(IllegalAccessException::class)
    fun setVendorLoading(show: Boolean, groupId: String,)
    fun showVendorsEmpty()
    fun collapseVendors()
    fun updateVendorFilter(enabled: Boolean, filterId: String, filterValue: String,)
    fun reloadVendors()
}
