package net.wellavik.navigation_structure.interfaces

/**
 * Anything the deep navigation shows in its container.
 */
interface Navigable
