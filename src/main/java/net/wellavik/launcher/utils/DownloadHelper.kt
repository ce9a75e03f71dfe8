package net.wellavik.launcher.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/**
 * Downloads the files the app's pages link to. They land in the app's download folder (in the
 * shared Downloads before Android 10, which needs the storage permission; a download refused for
 * it waits as the pending file). A download that ends while the app is paused is handed over when
 * it resumes.
 */
class DownloadHelper(
    private val context: Context,
    private val fileDownloader: FileDownloader = FileDownloader(),
) {

    /** The one listener type of a download (see [FileDownloader.Listener]). */
    interface Listener : FileDownloader.Listener

    interface LocationHelper : Listener

    interface DownloadResultListener : Listener

    class PermissionException : FileDownloader.MissingPermissionException()

    private val resumed = BehaviorSubject.createDefault(true)

    /**
     * The download that waits for the storage permission, if any.
     */
    var pendingFileAction: PendingFileDownload? = null
        private set

    fun downloadFile(url: String?): Single<File> =
        Single.fromCallable {
            requireNotNull(url) { "No URL to download" }
            if (!canWrite()) {
                pendingFileAction = PendingFileDownload(url)
                throw PermissionException()
            }
            fileDownloader.download(url, folder())
        }.flatMap { file -> resumed.filter { it }.firstOrError().map { file } }

    fun downloadItem(url: String?): Single<File> = downloadFile(url)

    fun downloadPendingFile(): Single<File> =
        Single.defer {
            val pending = pendingFileAction
            pendingFileAction = null
            downloadFile(pending?.url)
        }

    fun download(): Single<File> = downloadPendingFile()

    fun onPause() {
        resumed.onNext(false)
    }

    fun resume() {
        resumed.onNext(true)
    }

    private fun canWrite(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun folder(): File =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(context.getExternalFilesDir(null) ?: context.filesDir, Environment.DIRECTORY_DOWNLOADS)
        } else {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
}
