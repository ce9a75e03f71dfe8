package net.wellavik.launcher.presentation.core.navigation

/**
 * How a URL is opened: from a modal screen, whose URLs stay in it, or silently.
 */
data class NavigationExtras(val isModal: Boolean = false, val isSilent: Boolean = false)
