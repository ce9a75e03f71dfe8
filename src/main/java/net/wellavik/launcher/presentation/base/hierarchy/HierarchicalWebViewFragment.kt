package net.wellavik.launcher.presentation.base.hierarchy

import net.wellavik.launcher.presentation.core.Screen

/**
 * A web screen that is a level of a hierarchical tab.
 */
interface HierarchicalWebViewFragment : HierarchyScreen, Screen
