package net.wellavik.launcher.utils

/**
 * The main view model's URL dependency; it calls no member of it.
 */
class UrlManager
