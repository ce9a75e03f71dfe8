package net.wellavik.launcher.utils

import android.app.PendingIntent
import java.io.File

/**
 * Tells the user where a download was saved, in a notification that opens it ([contentIntent], or
 * the file itself when null).
 */
interface DownloadNotifier {
    fun showNotification(title: String, message: String, file: File, contentIntent: PendingIntent?)
}
