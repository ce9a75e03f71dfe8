package net.wellavik.launcher.tracking.utils

/**
 * The main view model's name for the tracking helper: it tracks events, sets the consent script
 * and refreshes the tracking page.
 */
typealias AnalyticsUtils = TrackingHelper
