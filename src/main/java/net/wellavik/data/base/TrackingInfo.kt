package net.wellavik.data.base

/**
 * What a page view sends to analytics.
 */
open class TrackingInfo(
    val title: String?,
    val url: String?,
    val path: String?,
    val reduced: String?,
    val contentGroups: Map<String, String>?,
    val customDimensions: Map<String, String>?
)
