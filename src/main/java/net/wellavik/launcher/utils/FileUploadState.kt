package net.wellavik.launcher.utils

import android.net.Uri

/**
 * A file upload a page started: the file's URI (a camera capture's target), the upload type and
 * the page's before and error callbacks. The main screen saves it with its instance state.
 */
class FileUploadState {
    var fileUriInstance: Uri? = null
    var typeUploadInstance: String? = null
    var functionUploadBeforeCallbackInstance: String? = null
    var functionUploadErrorCallbackInstance: String? = null
}
