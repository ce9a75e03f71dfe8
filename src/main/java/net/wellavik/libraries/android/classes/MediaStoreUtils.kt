package net.wellavik.libraries.android.classes

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object MediaStoreUtils {

    /**
     * Adds a media entry at [path] (relative to the shared storage) and gives its URI, to be
     * written to; null when the media store refuses it.
     */
    @Suppress("DEPRECATION")
    fun insertMedia(contentResolver: ContentResolver, path: String, type: MediaType): Uri? {
        val file = File(path)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, type.mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, file.parent)
            } else {
                put(MediaStore.MediaColumns.DATA, File(Environment.getExternalStorageDirectory(), path).absolutePath)
            }
        }
        return contentResolver.insert(type.contentUri, values)
    }
}
