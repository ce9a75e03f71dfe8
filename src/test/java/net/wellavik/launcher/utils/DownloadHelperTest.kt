/*
 * Runs DownloadHelper against a local MockWebServer, with one queued response per test, and checks
 * three outcomes. A finished download is saved under the app's external files directory and shown
 * as a notification. A download that ends while the helper is paused has its result held back
 * until resume. An HTTP error ends the download as an IOException. The server starts before each
 * test and shuts down after it, so every test sees only its own queue.
 */
package net.wellavik.launcher.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun aDownloadLandsInTheAppsFilesAndIsReported() {
        // The saved name countdown.pdf matches the Content-Disposition filename, while the URL's
        // last segment has no extension.
        server.enqueue(
            MockResponse()
                .setHeader("Content-Disposition", "attachment; filename=\"countdown.pdf\"")
                .setHeader("Content-Type", "application/pdf")
                .setBody("%PDF-1.4 countdown"),
        )

        // blockingGet waits for the single result, so the checks below run on a finished file.
        val file = DownloadHelper(context).downloadFile(server.url("/tools/countdown").toString()).blockingGet()
        val openFile = PendingIntent.getActivity(context, 0, Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE)
        // An empty title makes the notification show the file's name, as the contentTitle check
        // below expects.
        DefaultLocationHelper(context).showNotification("", "Saved in Downloads", file, openFile)

        assertEquals(File(context.getExternalFilesDir(null), "Download/countdown.pdf"), file)
        assertEquals("%PDF-1.4 countdown", file.readText())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("countdown.pdf", shadowOf(notification).contentTitle)
        assertEquals("Saved in Downloads", shadowOf(notification).contentText)
        assertEquals(openFile, notification.contentIntent)
    }

    @Test
    fun aDownloadEndingWhileTheAppIsPausedIsHandedOverOnResume() {
        server.enqueue(MockResponse().setBody("a"))
        val helper = DownloadHelper(context)
        // Pausing before the request starts means the download ends while the helper is paused.
        helper.onPause()

        val download = helper.downloadItem(server.url("/a.txt").toString()).test()
        download.awaitTerminalEvent(1, TimeUnit.SECONDS)
        // Nothing is emitted within a second, because the finished file is held back until resume.
        download.assertNoValues()

        helper.resume()
        download.awaitTerminalEvent(5, TimeUnit.SECONDS)
        assertEquals("a", download.values().single().readText())
    }

    @Test
    fun aFailedDownloadIsAnError() {
        // A 404 status, not a network failure, still ends the download with an IOException.
        server.enqueue(MockResponse().setResponseCode(404))

        val download = DownloadHelper(context).downloadFile(server.url("/missing.pdf").toString()).test()

        download.awaitTerminalEvent(5, TimeUnit.SECONDS)
        download.assertError { it is IOException }
    }
}
