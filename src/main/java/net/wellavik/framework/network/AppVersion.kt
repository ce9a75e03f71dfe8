/*
 * Reads the installed version name from the application context each time it is called.
 */
package net.wellavik.framework.network

import net.wellavik.launcher.MainApplication
import net.wellavik.launcher.environment.providers.DeviceInfo

object AppVersion {
    /** The installed app's version name. */
    fun getVersionName(): String = DeviceInfo.getAppVersion(MainApplication.getAppContext())
}
