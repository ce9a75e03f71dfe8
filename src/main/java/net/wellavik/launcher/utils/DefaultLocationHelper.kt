package net.wellavik.launcher.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.File
import net.wellavik.launcher.R

/**
 * The listener of a download saved for later: a notification says where it is and opens it.
 */
class DefaultLocationHelper(private val context: Context) : DownloadHelper.LocationHelper, DownloadNotifier {

    override fun showNotification(title: String, message: String, file: File, contentIntent: PendingIntent?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = contentIntent ?: PendingIntent.getActivity(
            context,
            file.hashCode(),
            viewFileIntent(context, file),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title.ifEmpty { file.name })
            .setContentText(message)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        manager.notify(file.hashCode(), notification)
    }

    private companion object {
        const val CHANNEL_ID = "downloads"
    }
}
