package net.wellavik.launcher.data.entities.maintab

/**
 * A tab whose content is a native screen.
 */
interface NativeTab
