package net.wellavik.navigation_structure.interfaces

/**
 * An entry of a tab's stack is the screen it shows.
 */
typealias NavigationEntry = NavigationScreen
