package net.wellavik.launcher.presentation.screens.providers.vendors

/**
 * Where the vendor directory's current filters came from: the filters screen (true), a category
 * picked in the app (false), or none yet (null).
 */
object VendorFilters {

    private var fromFilters: Boolean? = null

    fun isFromFilters(): Boolean? = fromFilters

    fun setFromFilters(fromFilters: Boolean) {
        this.fromFilters = fromFilters
    }
}
