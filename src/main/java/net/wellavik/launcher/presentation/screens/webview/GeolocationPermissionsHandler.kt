package net.wellavik.launcher.presentation.screens.webview

/**
 * Answers a page's request for the device's location once the user has decided on the location
 * permission (request code 4 of the main screen).
 */
interface GeolocationPermissionsHandler {
    fun onLocationPermissionResult(granted: Boolean)
}
