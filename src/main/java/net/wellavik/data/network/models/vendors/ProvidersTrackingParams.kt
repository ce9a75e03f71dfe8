/*
 * Holds one optional click event whose fields may each be null.
 */
package net.wellavik.data.network.models.vendors

class ProvidersTrackingParams(val click: Click?) {

    class Click(
        val category: String?,
        val action: String?,
        val label: String?,
        val value: Int?,
        val nonInteractor: Int?
    )
}
