package net.wellavik.launcher.utils

import android.webkit.CookieManager
import android.webkit.URLUtil
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a file of the web host (with the cookies the app's pages have) into a folder, under
 * the name the server gives it or its URL's.
 */
class FileDownloader(private val client: OkHttpClient = OkHttpClient()) {

    /**
     * Told of a finished download (DownloadHelper's listeners are these).
     */
    interface Listener

    open class MissingPermissionException : Exception("No permission to write the download")

    fun download(url: String, folder: File): File {
        val request = Request.Builder().url(url)
        CookieManager.getInstance().getCookie(url)?.let { request.header("Cookie", it) }
        client.newCall(request.build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                throw IOException("Download of $url failed: ${response.code()}")
            }
            val name = URLUtil.guessFileName(url, response.header("Content-Disposition"), body.contentType()?.toString())
            folder.mkdirs()
            val file = File(folder, name)
            file.outputStream().use { body.byteStream().copyTo(it) }
            return file
        }
    }
}
