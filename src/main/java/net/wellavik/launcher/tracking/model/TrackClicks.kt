package net.wellavik.launcher.tracking.model

import net.wellavik.data.base.TrackingInfo

class TrackClicks(
    title: String?,
    url: String?,
    path: String?,
    reduced: String?,
    contentGroups: Map<String, String>?,
    customDimensions: Map<String, String>?,
    val trackingClicks: String?
) : TrackingInfo(title, url, path, reduced, contentGroups, customDimensions)
