package net.wellavik.launcher.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Hands the image the user picks from the gallery or takes with the camera (request code 100 of
 * the main screen) to the web view's upload callback, the one its file chooser was given. The
 * camera writes to [getImageUri], kept in the [FileUploadState] that the main screen saves.
 */
class ImageCaptureHelper(private val uploadState: FileUploadState) {

    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Set when a page's file chooser opens (WebChromeClient.onShowFileChooser); it is answered
     * once, with the image or with null when none was chosen.
     */
    fun setUploadCallback(callback: ValueCallback<Array<Uri>>?) {
        uploadCallback?.onReceiveValue(null)
        uploadCallback = callback
    }

    fun setImageUri(uri: Uri) {
        uploadState.fileUriInstance = uri
    }

    fun getImageUri(): Uri? = uploadState.fileUriInstance

    /**
     * A gallery pick brings its image in the result's data; a capture brings none, and its image
     * is the one written to [getImageUri]. [webView] is the screen's web view the upload is for.
     */
    fun onActivityResult(activity: Activity, webView: WebView?, resultCode: Int, data: Intent?) {
        val image = if (resultCode == Activity.RESULT_OK) data?.data ?: getImageUri() else null
        uploadCallback?.onReceiveValue(image?.let { arrayOf(it) })
        uploadCallback = null
    }
}
