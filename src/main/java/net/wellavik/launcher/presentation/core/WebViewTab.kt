package net.wellavik.launcher.presentation.core

/**
 * A web screen that is one of the main tabs' screens.
 */
interface WebViewTab : Screen
