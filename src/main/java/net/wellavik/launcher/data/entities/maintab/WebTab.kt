package net.wellavik.launcher.data.entities.maintab

/**
 * A tab whose content is a web page.
 */
interface WebTab
