package net.wellavik.launcher.presentation.screens.providers.vendors.models

import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider

/**
 * A page of the directory's search: its [vendors] and the [total] the search finds.
 */
class DirectoryVendorMetadata(val total: Int, val vendors: List<Provider.Vendor>) {

    /** A banner shown in the directory. */
    class Banner

    /** A highlighted item of the directory. */
    class SpotlightItem
}
