/*
 * Starts viewing intents for a file or a link, and reads colours through ContextCompat.
 */
package net.wellavik.libraries.android.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ContextUtils {
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /**
     * Hands the file to the app that views [mimeType] content.
     */
    fun openFile(context: Context, uri: Uri, mimeType: String) {
        // Read permission on the URI goes to the app that opens it. With no matching app,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    fun openInBrowser(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
