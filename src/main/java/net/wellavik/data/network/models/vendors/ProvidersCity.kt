package net.wellavik.data.network.models.vendors

import java.io.Serializable

/**
 * The city a vendor search is in, as the filters screen is given it.
 */
class ProvidersCity(
    val home: Boolean?,
    val townId: String?,
    val townName: String?,
    val regionId: String?,
    val regionName: String?,
    val geozoneId: String?,
    val geozoneName: String?,
    val geoPreferencesId: String?,
    val resultType: String?,
    val nearToMe: Boolean?,
    val removeFilters: Boolean?,
    val clickable: Boolean?,
) : Serializable
