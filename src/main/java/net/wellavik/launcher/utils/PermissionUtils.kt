package net.wellavik.launcher.utils

import android.content.pm.PackageManager

object PermissionUtils {

    /**
     * Whether every permission asked was granted; an empty result (a cancelled request) is not.
     */
    fun checkGrantResults(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
