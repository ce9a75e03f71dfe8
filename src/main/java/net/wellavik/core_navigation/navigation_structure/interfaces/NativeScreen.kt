package net.wellavik.core_navigation.navigation_structure.interfaces

/**
 * A screen drawn by the app itself rather than by a web page.
 */
interface NativeScreen : NavigationScreen
