/*
 * Reads the device's Android ID and the installed app's version name through the given Context,
 * using stateless static calls.
 */
package net.wellavik.launcher.environment.providers

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Provides information about the current device and application.
 */
object DeviceInfo {

    /**
     * @return android id.
     */
    @JvmStatic
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }


    /**
     * @return application version.
     */
    @JvmStatic
    fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package has its stack trace printed, and the caller gets an empty version
            // instead of the exception.
            e.printStackTrace()
            ""
        }
    }
}
