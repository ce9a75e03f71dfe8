package net.wellavik.launcher.utils

/**
 * The main view model's launcher helper; it calls no member of it.
 */
class LauncherUtils
