package net.wellavik.framework.network

import android.os.Build
import net.wellavik.launcher.commons.data.utils.DeviceNameProvider
import net.wellavik.launcher.environment.providers.EnvironmentUrls

/** The user agent of the app's API calls: app name and version, Android version and device. */
class UserAgentProvider {
    fun getUserAgent(): String =
        "${EnvironmentUrls.appName}/${AppVersion.getVersionName()} " +
            "(Android ${Build.VERSION.RELEASE}; ${DeviceNameProvider.getDeviceName()})"
}
