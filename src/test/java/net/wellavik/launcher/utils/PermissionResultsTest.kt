/*
 * Pins PermissionUtils.checkGrantResults with one assertion per case. All granted gives true, any
 * denial gives false, and an empty array also gives false.
 */
package net.wellavik.launcher.utils

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The outcomes onRequestPermissionsResult reads: granted only when every permission asked was.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionResultsTest {

    @Test
    fun grantResultsMapToOneOutcome() {
        assertTrue(PermissionUtils.checkGrantResults(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)))
        assertFalse(PermissionUtils.checkGrantResults(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
        // An empty array is not treated as all granted, even though no entry in it is denied.
        assertFalse(PermissionUtils.checkGrantResults(intArrayOf()))
    }
}
