package net.wellavik.launcher.presentation.core

/**
 * A screen of the main navigation whose page the main screen posts to and reloads.
 */
interface PlannerNavigationHost : WebViewContainer
