package net.wellavik.launcher.utils

/**
 * The app helper the main screen's provider resolves; no member of it is called.
 */
class AppUtils
