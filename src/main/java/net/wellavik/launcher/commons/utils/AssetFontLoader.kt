package net.wellavik.launcher.commons.utils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException

object AssetFontLoader {

    /**
     * Serves a font a page asks for from the app's assets/fonts, or null, so the WebView fetches it,
     * when the app doesn't ship it.
     */
    fun loadFont(context: Context, uri: Uri): WebResourceResponse? {
        val name = uri.lastPathSegment ?: return null
        return try {
            WebResourceResponse("font/" + name.substringAfterLast('.'), null, context.assets.open("fonts/$name"))
        } catch (e: IOException) {
            null
        }
    }
}
