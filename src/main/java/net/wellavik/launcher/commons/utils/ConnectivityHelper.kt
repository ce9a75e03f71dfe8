package net.wellavik.launcher.commons.utils

import android.content.Context
import android.net.ConnectivityManager
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.environment.providers.EnvironmentUrls

object ConnectivityHelper {

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The device's push token can be handed on while the device is online.
     */
    @JvmStatic
    fun canHandleToken(context: Context): Boolean = isConnected(context)

    /**
     * Hands the device's push token to the web host in a cookie of the app's domain, as the GUID
     * is (DeviceGuidManager), so its pages can register the device.
     */
    @JvmStatic
    fun handleToken(context: Context, token: String) {
        CookieStore.setCookie(EnvironmentUrls.domain, "PUSH_TOKEN", token)
    }
}
