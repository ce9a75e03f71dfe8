package net.wellavik.launcher.utils

import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The outcomes onRequestPermissionsResult reads: granted only when every permission asked was.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionResultsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun grantResultsMapToOneOutcome() {
        assertTrue(PermissionUtils.checkGrantResults(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)))
        assertFalse(PermissionUtils.checkGrantResults(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
        assertFalse(PermissionUtils.checkGrantResults(intArrayOf()))
    }

    @Test
    fun theContactsAndLocationResultsGiveTheSameOutcome() {
        val geolocation = GeolocationManager()
        assertTrue(PermissionsHelper.onContactsPermissionResult(activity, intArrayOf(PERMISSION_GRANTED)))
        assertFalse(PermissionsHelper.onContactsPermissionResult(activity, intArrayOf(PERMISSION_DENIED)))
        assertTrue(PermissionsHelper.onLocationPermissionResult(activity, geolocation, intArrayOf(PERMISSION_GRANTED)))
        assertFalse(PermissionsHelper.onLocationPermissionResult(activity, geolocation, intArrayOf(PERMISSION_DENIED)))
    }
}
