package net.wellavik.launcher.utils

import android.app.Activity

object ActivityUtils {

    /**
     * Builds the activity again, so its menus and content are loaded anew.
     */
    fun reload(activity: Activity) {
        activity.recreate()
    }
}
