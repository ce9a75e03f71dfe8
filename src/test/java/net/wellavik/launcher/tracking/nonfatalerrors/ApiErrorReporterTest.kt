/*
 * Checks the JSON and parameters that ApiErrorReporter builds from an HttpCallSummary, and which
 * tracker it reports each failed call to. A report is found by reading the event files that crash
 * reporting writes under the app's files directory. Each case uses its own user id to pick out its
 * report, and the tracker name is read from the recorded reason.
 */
package net.wellavik.launcher.tracking.nonfatalerrors

import com.google.firebase.FirebaseApp
import com.google.gson.JsonParser
import net.wellavik.libraries.httpclient.client.HttpCallSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiErrorReporterTest {

    private val reporter = ApiErrorReporter()

    @Test
    fun buildsTheJsonOfAFailedCall() {
        // 250 characters, so the cut to 200 shows.
        val body = "x".repeat(250)
        val summary = HttpCallSummary(
            "POST", "https://api.example/guests", 500, body, linkedMapOf("a" to "1", "b" to "2"), "Server Error", true
        )

        val json = reporter.buildErrorJson(summary, "u1")

        // The form parameters appear verbatim in the raw JSON, each pair as "[key = value] - "
        // with the last separator kept.
        assertTrue(json, json.contains("\"[a = 1] - [b = 2] - \""))
        val keys = JsonParser.parseString(json).asJsonObject.entrySet().associate { it.key to it.value.asString }
        // Keys and values are compared as ordered lists, so the order of the keys in the JSON is
        // checked too.
        assertEquals(
            linkedMapOf(
                "api_error_request_method" to "POST",
                "api_error_url" to "https://api.example/guests",
                "api_error_response_code" to "500",
                "api_error_response_body" to "x".repeat(200),
                "api_error_form_params" to "[a = 1] - [b = 2] - ",
                "error_user_id" to "u1",
                "error_message" to "Server Error",
            ).toList(),
            keys.toList(),
        )
        // A short body passes unchanged, and no form parameters give an empty string.
        val short = reporter.buildErrorParams(summary.copy(responseBody = "short", formParams = emptyMap()), "u1")
        assertEquals("short", short["api_error_response_body"])
        assertEquals("", short["api_error_form_params"])
    }

    @Test
    fun reportsToTheTrackerOfTheCall() {
        // A call that is not an API call goes to the generic tracker even on a categories URL. A
        // query string does not stop a path from matching, and the same path on another host falls
        // to the default tracker.
        val cases = listOf(
            HttpCallSummary("GET", reporter.vendorsUrl + "directory/categories", 500, isApiCall = false)
                to "GenericApiErrorTracker",
            HttpCallSummary("POST", reporter.plannerUrl + "guestlist/guest?id=3", 500, isApiCall = true)
                to "GuestPostTracker",
            HttpCallSummary("GET", reporter.vendorsUrl + "directory/categories?page=2", 500, isApiCall = true)
                to "CategoriesTracker",
            HttpCallSummary("GET", "https://elsewhere.example/directory/categories", 500, isApiCall = true)
                to "DefaultApiErrorTracker",
        )
        cases.forEachIndexed { i, (summary, tracker) ->
            val userId = "user-${System.nanoTime()}-$i"
            reporter.reportError(summary, userId)
            assertEquals(summary.url, tracker, reportedTracker(userId))
        }
    }

    /** The tracker named in the non-fatal error that crash reporting stored for [userId]. */
    private fun reportedTracker(userId: String): String {
        val files = FirebaseApp.getInstance().applicationContext.filesDir
        // Polls up to 100 times, 100 ms apart, since the event file may not be written yet.
        repeat(100) {
            // The tracker is the word before ": " in the reason, so "GuestPostTracker: ..." gives
            // GuestPostTracker.
            files.walkTopDown().filter { it.isFile && it.name.startsWith("event") }.map(File::readText)
                .firstOrNull { it.contains(userId) }
                ?.let { return Regex("\"reason\":\"(\\w+): ").find(it)!!.groupValues[1] }
            Thread.sleep(100)
        }
        fail("no report for $userId")
        // fail always throws, but Kotlin still needs a value returned here.
        return ""
    }
}
