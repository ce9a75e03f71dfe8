/*
 * Pairs each media kind's MIME type with the collection its entries are inserted into.
 */
package net.wellavik.libraries.android.classes

import android.net.Uri
import android.provider.MediaStore

enum class MediaType(val mimeType: String, val contentUri: Uri) {
    IMAGE("image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
}
