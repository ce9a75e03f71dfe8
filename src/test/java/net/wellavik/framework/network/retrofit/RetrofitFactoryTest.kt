/*
 * Calls a small Api through the Retrofit that RetrofitFactory builds, against a MockWebServer, and
 * checks the headers each request carries and what the factory posts to EventBus: nothing after a
 * success, a JSON call summary after a failure, while the failed response still reaches the
 * caller. Remote-config defaults and cookies are set per test, as they feed headers.
 */
package net.wellavik.framework.network.retrofit

import android.webkit.CookieManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.reactivex.Single
import net.wellavik.framework.network.AppConstants
import net.wellavik.framework.network.AuthHeaders
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.framework.network.UserAgentProvider
import net.wellavik.launcher.commons.legacycode.managers.cookies.WebHostCookies
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.libraries.httpclient.client.HttpCallSummary
import net.wellavik.libraries.lib_events.implementations.EventBus
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import net.wellavik.launcher.awaitStartRemoteConfigDefaults
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

@RunWith(RobolectricTestRunner::class)
class RetrofitFactoryTest {

    /**
     * One plain Call and one form POST returning an Rx Single, to cover both call styles.
     */
    interface Api {
        @GET("user/profile")
        fun profile(): Call<ResponseBody>

        @FormUrlEncoded
        @POST("guestlist/guest")
        fun addGuest(@Field("name") name: String, @Field("side") side: String): Single<Response<ResponseBody>>
    }

    private val server = MockWebServer()

    /**
     * The base URL is the mock server's; "sess" is the cookie whose value is expected as the
     * session header, and the map's two entries are expected back as headers.
     */
    private fun api(): Api = RetrofitFactory(
        WebHostCookies(),
        null,
        "sess",
        UserAgentProvider(),
        HttpLoggingInterceptor(),
        server.url("/").toString(),
        mapOf("x-app-users-android" to "1", "x-app-users-android-customer-user-id" to "af-42"),
        object : ConnectionAware {},
    ).createRetrofit().create(Api::class.java)

    @After
    fun stopServer() = server.shutdown()

    /**
     * Waits for the start defaults first, so they can't overwrite these, then idles the main
     * looper while polling until the task completes.
     */
    private fun setRemoteDefaults(defaults: Map<String, Any>) {
        awaitStartRemoteConfigDefaults()
        val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults)
        while (!task.isComplete) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun sendsTheAppHeadersAndPostsNothingForASuccessfulCall() {
        // the session cookie, as the web login page leaves it
        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "sess=abc123")
        server.enqueue(MockResponse().setBody("{}"))
        // With checklist on and inbox conversation off, x-app-exp is expected to name only the
        // checklist flag.
        setRemoteDefaults(mapOf("native_checklist_enabled" to true, "native_inbox_conversation_enabled" to false))
        val before = EventBus.getEvents().value

        try {
            assertEquals(200, api().profile().execute().code())
        } finally {
            // In finally, so later tests start without these defaults even if the call fails.
            setRemoteDefaults(emptyMap())
        }

        val headers = server.takeRequest().headers
        val userAgent = UserAgentProvider().getUserAgent()
        assertEquals(AppConstants.PARTNER_KEY, headers["x-app-partner-key"])
        assertEquals("abc123", headers["x-app-session-cookie"])
        // The user agent must start with the app name, version and platform, and it appears under
        // both its own header and User-Agent.
        assertTrue(userAgent, userAgent.startsWith("wellavik/1.0.0 (Android "))
        assertEquals(userAgent, headers["x-app-user-agent"])
        assertEquals(userAgent, headers["User-Agent"])
        assertEquals(AuthHeaders.getAuthorization(), headers["Authorization"])
        assertEquals("application/json", headers["Accept"])
        assertEquals("1", headers["x-app-users-android"])
        assertEquals("1.0.0", headers["x-app-users-android-version"])
        assertEquals("af-42", headers["x-app-users-android-customer-user-id"])
        // Robolectric's device is on a mobile network
        assertEquals("mobile", headers["x-app-connection-type"])
        assertEquals("native_checklist_enabled", headers["x-app-exp"])
        // Anything posted to the main looper runs before the event is compared, so a late post
        // would show.
        ShadowLooper.idleMainLooper()
        assertSame(before, EventBus.getEvents().value)
    }

    @Test
    fun postsTheSummaryOfAFailedCallAndStillHandsTheResponseOn() {
        // With no cookies, no session header may be sent.
        CookieManager.getInstance().removeAllCookies(null)
        val body = """{"error":"Session cookie invalid"}"""
        server.enqueue(
            MockResponse().setResponseCode(403).setHeader("Content-Type", "application/json").setBody(body)
        )

        // A Single of Response gets the 403 as a value, not as an error.
        val response = api().addGuest("Ana", "bride").blockingGet()

        assertEquals(403, response.code())
        // The error body is still readable here, though the summary also carries it.
        assertEquals(body, response.errorBody()!!.string())
        assertNull(server.takeRequest().headers["x-app-session-cookie"])
        ShadowLooper.idleMainLooper()
        var json: String? = null
        EventBus.getEvents().value!!.handleContent { json = it }
        // read as the main screen reads it
        val summary = Gson().fromJson(JsonParser.parseString(json), HttpCallSummary::class.java)
        assertFalse(summary.isSuccessful())
        assertEquals("POST", summary.requestMethod)
        assertEquals(server.url("/guestlist/guest").toString(), summary.url)
        assertEquals(403, summary.getStatusCode())
        assertEquals(body, summary.getBody())
        // The form fields come back as a map, and the 403 is reported as a client error.
        assertEquals(mapOf("name" to "Ana", "side" to "bride"), summary.formParams)
        assertEquals("Client Error", summary.message)
        assertTrue(summary.isApiCall)
    }
}
