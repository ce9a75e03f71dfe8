package net.wellavik.launcher.presentation.screens.providers.commons.model

import net.wellavik.data.network.models.vendors.ProvidersTrackingParams

/**
 * What the vendor directory shows and searches by, as the backend's directory sends it.
 */
class Provider {

    /** A place vendors are searched in: a town of a region, or the user's surroundings. */
    class City(
        val home: Boolean? = null,
        val townId: String? = null,
        val townName: String? = null,
        val regionId: String? = null,
        val regionName: String? = null,
        val geozoneId: String? = null,
        val geozoneName: String? = null,
        val geoPreferencesId: String? = null,
        val resultType: String? = null,
        val nearToMe: Boolean? = null,
        val removeFilters: Boolean? = null,
        val clickable: Boolean? = null,
    )

    /**
     * A vendor of the directory: its page ([url]), photos and logo; [saved] tells whether the
     * user has it among their favourites, in the favourites category [favoriteCategoryId].
     */
    class Vendor(
        val id: Int,
        val name: String,
        val location: String?,
        val url: String,
        val photos: List<String>,
        val logo: String?,
        val favoriteCategoryId: String?,
        var saved: Boolean,
        val tracking: ProvidersTrackingParams?,
    )

    /** A search suggestion. */
    class Suggest
}
