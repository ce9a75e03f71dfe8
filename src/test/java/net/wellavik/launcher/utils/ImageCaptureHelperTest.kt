/*
 * Drives ImageCaptureHelper through onActivityResult on a Robolectric activity. A FileUploadState
 * is shared between the helper and the test, so the saved image Uri can be read back. The target
 * Uri is set and the callback registered before the result arrives, and received records every
 * value the callback gets.
 */
package net.wellavik.launcher.utils

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import net.wellavik.libraries.android.classes.MediaStoreUtils
import net.wellavik.libraries.android.classes.MediaType
import net.wellavik.planner.android.managers.media.MediaFilesManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The image of a camera capture (request code 100) reaches the upload callback the page's file
 * chooser gave; a cancelled choice answers it with nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ImageCaptureHelperTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * This is the same state instance the helper writes to, and it is inspected after the result.
     */
    private val uploadState = FileUploadState()
    private val helper = ImageCaptureHelper(uploadState)
    private val received = mutableListOf<Array<Uri>?>()

    @Test
    fun aCapturedImageReachesTheUploadCallbackFromTheSavedUploadState() {
        val path = MediaFilesManager.createImagePath(activity)
        val target = MediaStoreUtils.insertMedia(activity.contentResolver, path, MediaType.IMAGE)!!
        helper.setImageUri(target)
        helper.setUploadCallback { received.add(it) }

        // A null intent with RESULT_OK is the camera case: the image is already at the Uri set
        // above, so nothing comes back in the data.
        helper.onActivityResult(activity, null, Activity.RESULT_OK, null)

        // The path is relative under Pictures and ends in a timestamp of eight digits, then six.
        assertTrue(path.matches(Regex("Pictures/.+/IMG_\\d{8}_\\d{6}\\.jpg")))
        assertTrue(target.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertEquals(target, uploadState.fileUriInstance)
        assertArrayEquals(arrayOf(target), received.single())
    }

    @Test
    fun aCancelledChoiceAnswersTheCallbackOnceWithNothing() {
        helper.setUploadCallback { received.add(it) }

        helper.onActivityResult(activity, null, Activity.RESULT_CANCELED, null)
        // The callback is answered only once, so the later OK result adds nothing to received.
        helper.onActivityResult(activity, null, Activity.RESULT_OK, null)

        assertNull(received.single())
    }
}
