package net.wellavik.launcher.presentation.core.navigation

import net.wellavik.launcher.data.entities.maintab.MainTab

/**
 * Where the main screen is: its tabs and the one selected.
 */
data class NavigationState(val selectedTab: Int, val mainTabs: List<MainTab>)
