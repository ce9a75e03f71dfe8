package net.wellavik.launcher.utils

import android.app.Activity
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager

/**
 * The main screen's handling of the permission results that other parts wait for.
 */
object PermissionsHelper {

    fun onContactsPermissionResult(activity: Activity, grantResults: IntArray): Boolean =
        PermissionUtils.checkGrantResults(grantResults)

    /**
     * The page that asked for the location learns whether it may have it.
     */
    fun onLocationPermissionResult(
        activity: Activity,
        geolocationHandler: GeolocationManager,
        grantResults: IntArray,
    ): Boolean {
        val granted = PermissionUtils.checkGrantResults(grantResults)
        geolocationHandler.onPermissionResult(granted)
        return granted
    }
}
