package net.wellavik.launcher.commons.utils

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityHelper {

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
