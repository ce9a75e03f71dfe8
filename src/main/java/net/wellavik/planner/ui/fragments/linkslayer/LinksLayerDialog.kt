package net.wellavik.planner.ui.fragments.linkslayer

/**
 * The links layer under the name its callers use.
 */
typealias LinksLayerDialog = LinksLayerFragment
