package net.wellavik.launcher.presentation.base.hierarchy

import net.wellavik.navigation_structure.interfaces.NavigationScreen

/**
 * A level of a hierarchical tab, whose levels are kept on the tab's stack.
 */
interface HierarchyScreen : NavigationScreen
