/*
 * False when there is no connectivity service, no active network, or it is not connected.
 */
package net.wellavik.libraries.android.extensions

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
fun Context.isNetworkAvailable(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        ?.activeNetworkInfo?.isConnected == true
