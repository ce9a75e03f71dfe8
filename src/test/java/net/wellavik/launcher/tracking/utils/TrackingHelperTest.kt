/*
 * Checks the JavaScript that TrackingHelper builds for page views, clicks, impressions and events.
 * It also checks how scripts are queued until the tracking page has loaded, and that one event
 * reaches AppsFlyer and the Facebook SDK. The deep link tracker comes from the helper, so setting
 * a URL and a campaign on it changes the next page-view script. pageScript is the expected script
 * for the home page info used in the first two tests.
 */
package net.wellavik.launcher.tracking.utils

import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import net.wellavik.data.network.models.vendors.ProvidersTrackingParams
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.tracking.model.TrackClicks
import net.wellavik.launcher.tracking.model.TrackImpressions
import net.wellavik.launcher.tracking.model.TrackShowTracking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackingHelperTest {

    private val context = RuntimeEnvironment.getApplication()
    // The helper MainApplication created and initialised at the app's start
    private val helper = KoinContextHandler.get().get<TrackingHelper>()
    /**
     * The same tracker the helper reads when building page-view scripts.
     */
    private val deepLinkTracker = helper.deepLinkTracker

    /**
     * Quotes in values are escaped and the slashes in url and path are written as \/, while
     * dimension and group values keep theirs; a trackPTrafico call and the analytics call follow
     * the data.
     */
    private val pageScript =
        "var data = {\"title\": \"Home \\\"1\\\"\",\"url\": \"https:\\/\\/x\\/a\",\"path\": \"\\/a\",\"reduced\": \"home\"," +
            "\"customDimensions\": {\"dimension1\":\"a/b\"},\"contentGroups\": {\"contentGroup1\":\"/app\"}};" +
            "trackPTrafico(\"home\");mobile_appusers_trackAnalyticsNativeData(data);"

    @Test
    fun aPageViewScriptCarriesThePageAndATrackedCampaignReplacesTheTrafficCall() {
        val cds = mapOf("dimension1" to "a/b")
        val cgs = mapOf("contentGroup1" to "/app")
        val info = net.wellavik.data.base.TrackingInfo("Home \"1\"", "https://x/a", "/a", "home", cgs, cds)
        assertEquals(pageScript, helper.buildTrackingScript(info))

        // With a URL set, the campaign turns trackPTrafico into appTrackPTrafico carrying the
        // campaign.
        deepLinkTracker.url = "https://x/a?utm=1"
        deepLinkTracker.campaign = "summer"
        val script = helper.buildTrackingScript(info)
        assertTrue(script, script.contains("appTrackPTrafico('home', 'summer');mobile_appusers"))
        // That build clears the URL, so the next build, with the campaign still set, gives the
        // plain script again.
        assertNull(deepLinkTracker.url)
        assertEquals(pageScript, helper.buildTrackingScript(info))
    }

    @Test
    fun clicksAndImpressionsAddTheirListsOnlyWhenThereAreAny() {
        val noClicks = TrackClicks("Home \"1\"", "https://x/a", "/a", "home", mapOf("contentGroup1" to "/app"), mapOf("dimension1" to "a/b"), "")
        // An empty clicks string gives exactly the page-view script.
        assertEquals(pageScript, helper.buildClicksScript(noClicks))
        val clicks = TrackClicks("t", "u", "p", "r", null, null, "[\"c\"]")
        // Clicks are added as one escaped string, null maps become {}, and no trackPTrafico call
        // is made.
        assertEquals(
            "var data = {\"title\": \"t\",\"url\": \"u\",\"path\": \"p\",\"reduced\": \"r\",\"customDimensions\": {},\"contentGroups\": {}," +
                "\"trackClicks\": \"[\\\"c\\\"]\"};mobile_appusers_trackAnalyticsNativeData(data);",
            helper.buildClicksScript(clicks)
        )

        val impressions = TrackImpressions("t", "u", "p", "r", null, null, listOf("a\"1", "b"))
        // Impressions become an escaped JSON array, followed by the trackPTrafico call.
        assertTrue(helper.buildImpressionsScript(impressions).contains(",\"trackImpressions\": [\"a\\\"1\",\"b\"]};trackPTrafico(\"r\");"))
        val noImpressions = TrackImpressions("t", "u", "p", "r", null, null, emptyList())
        // An empty list gives the page-view script.
        assertEquals(helper.buildTrackingScript(noImpressions), helper.buildImpressionsScript(noImpressions))
    }

    @Test
    fun eventScriptsEscapeTheirTextsAndGiveTheValueBeforeTheNonInteractionFlag() {
        val params = ProvidersTrackingParams(ProvidersTrackingParams.Click("Vendor's", "click", "l\"1", 5, null))
        // The providers script uses double quotes yet also escapes the single quote, passes 0 as
        // the flag and has no trailing semicolon.
        assertEquals(
            "ga_trackEventAll(\"Vendor\\'s\", \"click\", \"l\\\"1\", 5, 0)",
            helper.buildProvidersScript(params)
        )
        // A shown event's value comes before its non-interaction flag, as in the click script
        assertEquals("ga_trackEventAll('Vendor\\'s', 'show', 'l', 5, 1);", helper.buildShowScript(TrackShowTracking("Vendor's", "show", "l", 1, 5)))
    }

    @Test
    fun scriptsWaitForTheTrackingPageThenGoStraightThrough() {
        // Both scripts are sent before the tracking page exists.
        helper.runJavascript("first();")
        helper.runJavascript("second();")
        ShadowLooper.idleMainLooper()

        val webView = helper.trackingWebView
        val shadow = shadowOf(webView)
        // The first script loads app-tracking.php on the web base URL; both scripts wait in
        // pendingEvents and nothing is evaluated yet.
        assertEquals(EnvironmentUrls.webBaseUrl + "/app-tracking.php", shadow.lastLoadedUrl)
        assertEquals(listOf("first();", "second();"), webView.pendingEvents)
        assertNull(shadow.lastEvaluatedJavascript)

        // Finishing the page drains the queue in order, so second(); is the last script evaluated.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        assertTrue(webView.pendingEvents.isEmpty())
        assertEquals("second();", shadow.lastEvaluatedJavascript)

        // Once the page has loaded, a script is evaluated on idle without waiting in the queue.
        helper.runJavascript("third();")
        ShadowLooper.idleMainLooper()
        assertEquals("third();", shadow.lastEvaluatedJavascript)
        assertTrue(webView.pendingEvents.isEmpty())
    }

    @Test
    fun anEventReachesEachAnalyticsSdk() {
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // loggedEvents is cleared so that only this test's events are compared.
        val appsFlyer = AppsFlyerLib.getInstance().loggedEvents.apply { clear() }

        helper.trackEvent(context, "vendor contact", "vendor", "42")
        // With a null key and value, AppsFlyer gets a null map.
        helper.trackEvent(context, "opened", null, null)

        // Firebase Analytics gets them too; under Robolectric it collects nothing, so they can't be seen
        assertEquals(listOf("vendor contact" to mapOf("vendor" to "42"), "opened" to null), appsFlyer)
        // Facebook events are seen through its debug log, turned on above for app events.
        val facebook = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").map { it.msg }.filter { it.startsWith("Created app event") }
        assertEquals(2, facebook.size)
        assertTrue(facebook[0], facebook[0].contains("\"_eventName\":\"vendor contact\"") && facebook[0].contains("\"vendor\":\"42\""))
        assertTrue(facebook[1], facebook[1].contains("\"_eventName\":\"opened\""))
    }
}
