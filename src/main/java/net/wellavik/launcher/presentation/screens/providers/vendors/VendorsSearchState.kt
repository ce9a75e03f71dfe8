package net.wellavik.launcher.presentation.screens.providers.vendors

import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider

/**
 * The vendor search the app's screens share: the category browsed in the directory (group, sector
 * and title) with its filters, and the city searched in. [reset] forgets the category and its
 * filters, when the directory goes out of sight; the city stays for the next search. [clear]
 * forgets the city too, when the directory is closed.
 */
object VendorsSearchState {

    private var group: String? = null
    private var sector: String? = null
    private var categoryTitle: String? = null
    private var filters: Map<String, Any>? = null
    private var city: Provider.City? = null

    fun updateGroupId(groupId: String?) {
        group = groupId
    }

    fun updateSectorId(sectorId: String?) {
        sector = sectorId
    }

    fun updateTitle(title: String?) {
        categoryTitle = title
    }

    fun updateFilters(filters: Map<String, Any>?) {
        this.filters = filters
    }

    fun updateCity(city: Provider.City?) {
        this.city = city
    }

    fun getGroupId(): String? = group

    fun getSectorId(): String? = sector

    fun getTitle(): String? = categoryTitle

    fun getFilters(): Map<String, Any>? = filters

    fun currentCity(): Provider.City? = city

    fun reset() {
        group = null
        sector = null
        categoryTitle = null
        filters = null
    }

    fun clear() {
        reset()
        city = null
    }
}
