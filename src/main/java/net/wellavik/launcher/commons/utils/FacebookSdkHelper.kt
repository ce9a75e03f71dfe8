package net.wellavik.launcher.commons.utils

import android.content.Context
import com.facebook.FacebookSdk

object FacebookSdkHelper {

    /**
     * Starts the Facebook SDK (its app id is the manifest's) if nothing has started it yet.
     */
    @Suppress("DEPRECATION")
    fun init(context: Context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.applicationContext)
        }
    }
}
