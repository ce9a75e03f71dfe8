package net.wellavik.launcher.tracking.model

import net.wellavik.data.base.TrackingInfo

class TrackImpressions(
    title: String?,
    url: String?,
    path: String?,
    reduced: String?,
    contentGroups: Map<String, String>?,
    customDimensions: Map<String, String>?,
    val trackImpressions: List<String>?
) : TrackingInfo(title, url, path, reduced, contentGroups, customDimensions)
