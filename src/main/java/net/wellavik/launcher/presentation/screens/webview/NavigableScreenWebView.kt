package net.wellavik.launcher.presentation.screens.webview

import net.wellavik.launcher.presentation.core.NavigableScreen

/**
 * A navigable screen whose content is a web view: it can show and dismiss a connection error.
 */
interface NavigableScreenWebView : NavigableScreen
