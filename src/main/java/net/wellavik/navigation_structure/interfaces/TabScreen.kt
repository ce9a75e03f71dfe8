package net.wellavik.navigation_structure.interfaces

/**
 * A screen that serves as the root of a tab.
 */
interface TabScreen : NavigationScreen
