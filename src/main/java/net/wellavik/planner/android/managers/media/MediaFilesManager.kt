package net.wellavik.planner.android.managers.media

import android.content.Context
import android.os.Environment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.wellavik.launcher.R

object MediaFilesManager {

    /**
     * Where a new photo goes, relative to the shared storage: the app's folder in Pictures, under
     * a name of its time ("Pictures/<app>/IMG_20240131_101500.jpg").
     */
    fun createImagePath(context: Context): String {
        val time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "${Environment.DIRECTORY_PICTURES}/${context.getString(R.string.app_name)}/IMG_$time.jpg"
    }
}
