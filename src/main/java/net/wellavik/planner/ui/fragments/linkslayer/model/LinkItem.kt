/*
 * Texts, URL, icon resource and tracking event of one link, all optional.
 */
package net.wellavik.planner.ui.fragments.linkslayer.model

import androidx.annotation.DrawableRes

data class LinkItem(
    val title: String?,
    val subtitle: String?,
    val url: String?,
    @DrawableRes val icon: Int?,
    val event: LinksLayer.TrackingEvent?
)
