package net.wellavik.planner.ui.fragments.linkslayer.model

/**
 * Texts and URLs of the links layer: the layer's own, then those of its three links.
 */
data class LinksLayerModel(
    val title: String?,
    val subtitle: String?,
    val url: String?,
    val link1Title: String?,
    val link1Subtitle: String?,
    val link1Url: String?,
    val link2Title: String?,
    val link2Subtitle: String?,
    val link2Url: String?,
    val link3Title: String?,
    val link3Subtitle: String?,
    val link3Url: String?
)

typealias LinksLayerConfig = LinksLayerModel
