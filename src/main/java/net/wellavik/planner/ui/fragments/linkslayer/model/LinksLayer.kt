/*
 * A links layer: its texts and URL, the events tracked on showing and closing it, and its links.
 */
package net.wellavik.planner.ui.fragments.linkslayer.model

import androidx.annotation.DrawableRes

data class LinksLayer(
    val url: String?,
    val title: String?,
    val subtitle: String?,
    val showEvent: TrackingEvent?,
    val closeEvent: TrackingEvent?,
    val links: List<LayerLink>?
) {
    /**
     * Category, action and label of one tracked event, each optional.
     */
    data class TrackingEvent(val category: String?, val action: String?, val label: String?)

    data class LayerLink(
        val title: String?,
        val subtitle: String?,
        val url: String?,
        @DrawableRes val icon: Int?,
        val event: TrackingEvent?
    )
}
