/*
 * Sets up the analytics libraries and turns page, click, impression and provider tracking data
 * into JavaScript calls run in an AnalyticsWebView. init must run first: it enables Crashlytics,
 * initialises Firebase, the Facebook logger and Comscore, and creates the WebView that every send
 * method relies on. The build methods escape each field and assemble either a data object or a
 * ga_trackEventAll call. The send methods pass the result to runJavascript, which posts it to the
 * main thread. Named events bypass the WebView and go straight to Firebase, AppsFlyer and Facebook
 * through trackEvent.
 */
package net.wellavik.launcher.tracking.utils

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import com.appsflyer.AppsFlyerLib
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import net.wellavik.data.base.TrackingInfo
import net.wellavik.data.network.models.vendors.ProvidersTrackingParams
import net.wellavik.launcher.MainApplication
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.commons.utils.InitUtils
import net.wellavik.launcher.tracking.customviews.AnalyticsWebView
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.tracking.model.TrackClicks
import net.wellavik.launcher.tracking.model.TrackImpressions
import net.wellavik.launcher.tracking.model.TrackShowTracking
import net.wellavik.planner.cpp.KaluesProvider
import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONObject

class TrackingHelper {
    /**
     * Bound to the main looper so runJavascript can be called from any thread while the WebView is
     * only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created only by init; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var trackingWebView: AnalyticsWebView
    /**
     * Never assigned in this class, so it must be set from outside before buildTrackingScript or
     * buildImpressionsScript reads its url.
     */
    lateinit var deepLinkTracker: DeepLinkTracker
    /**
     * Set by init, or lazily by logFacebookEvent when init has not run.
     */
    lateinit var appEventsLogger: AppEventsLogger
    /**
     * Null until setConsentJavascript is called; while it is null, refresh reloads without queuing
     * a consent step.
     */
    private var consentJavascript: String? = null

    private fun initWebView(context: Context) {
        trackingWebView = AnalyticsWebView(context)
    }

    /**
     * The WebView is created last, so scripts can be sent only once this whole method has
     * returned.
     */
    fun init(context: Context) {
        initFirebaseCrashlytics()
        initFirebase(context)
        initFacebook(context)
        initComscore(context)
        initWebView(context)
    }

    private fun initFirebaseCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    private fun initFirebase(context: Context) {
        InitUtils.init(context)
    }

    private fun initFacebook(context: Context) {
        appEventsLogger = AppEventsLogger.newLogger(context)
    }

    private fun initComscore(context: Context) {
        // Setup the publisher configuration
        val publisherConfig =
            PublisherConfiguration.Builder().publisherId(KaluesProvider.comscoreProjectId()).build()

        // Access and configure Analytics with the publisher configuration
        val analyticsConfig = Analytics.getConfiguration()
        analyticsConfig.addClient(publisherConfig)
        analyticsConfig.enableImplementationValidationMode()

        // Start Analytics
        Analytics.start(context)
    }

    /**
     * Posting rather than running directly puts the script on the main thread whatever the
     * caller's thread, and posted scripts run in the order they were posted.
     */
    fun runJavascript(javascript: String) {
        mainHandler.post {
            trackingWebView.track(javascript)
        }
    }

    fun reloadWebView() {
        trackingWebView.reload()
    }

    /**
     * A tracking script of the main screen (AnalyticsUtils), run like any other.
     */
    fun trackEvent(javascript: String) {
        runJavascript(javascript)
    }

    /**
     * Kept to run first on the tracking page each time [refresh] loads it again.
     */
    fun setConsentJavascript(javascript: String) {
        consentJavascript = javascript
    }

    /**
     * Loads the tracking page again; once it has finished, the consent script runs before the
     * events that wait.
     */
    fun refresh() {
        // Index 0 puts the consent script ahead of any events already waiting; with no stored
        // consent script nothing is added.
        consentJavascript?.let { trackingWebView.pendingEvents.add(0, it) }
        reloadWebView()
    }

    /**
     * Sends the event to Firebase, AppsFlyer and Facebook through trackEvent.
     */
    fun logEvent(context: Context, eventName: String?, propertyName: String?, propertyValue: String?) =
        trackEvent(context, eventName, propertyName, propertyValue)

    /**
     * Firebase only, using the application context; trackScreen("home") logs screen_view with
     * screen_name set to home.
     */
    fun trackScreen(screenName: String) =
        logFirebaseEvent(MainApplication.context, "screen_view", "screen_name", screenName)

    fun setAbTestCookie(domain: String) {
        try {
            // Braces, quotes and the colon are percent-encoded, giving
            // %7B%22ABTestVendorNativeCatalog%22%3A1%7D as the cookie value.
            val value = URLEncoder.encode("{\"ABTestVendorNativeCatalog\":1}", "utf-8")
            CookieStore.setCookie(domain, "_pb_ss_exp", value)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * ieValue is stored exactly as given, without encoding.
     */
    fun setIeCookie(domain: String, ieValue: String) {
        CookieStore.setCookie(domain, "ie", ieValue)
    }

    fun setZOrigen(zOrigenValue: String) {
        // The value is pasted in unquoted, so it must already be a JavaScript expression: passing
        // 'abc' with its quotes yields setZOrigen('abc');.
        trackingWebView.evaluateScript("setZOrigen($zOrigenValue);")
    }

    fun contentGroupsJson(trackingInfo: TrackingInfo?): String {
        return getJsonString(trackingInfo?.contentGroups)
    }

    fun customDimensionsJson(trackingInfo: TrackingInfo?): String {
        return getJsonString(trackingInfo?.customDimensions)
    }

    /**
     * A null map gives an empty object; otherwise a map such as {"a":"/x"} keeps plain slashes,
     * because any \/ escapes in the JSONObject output are turned back into /.
     */
    private fun getJsonString(map: Map<String, String>?): String {
        if (map == null) {
            return "{}"
        }

        val json = JSONObject(map).toString()
        return json.replace("\\/", "/")
    }

    /**
     * Null becomes an empty string; quotes, backslashes and slashes get backslash escapes so the
     * value can sit inside a JavaScript string literal, e.g. It's becomes It\'s.
     */
    private fun escapeScriptValue(value: String?): String {
        return StringEscapeUtils.escapeEcmaScript(value ?: "")
    }

    /**
     * With null params every text field falls back to an empty string and both numbers to 0,
     * giving ga_trackEventAll("", "", "", 0, 0).
     */
    fun buildProvidersScript(trackingParams: ProvidersTrackingParams?): String {
        val category = escapeScriptValue(trackingParams?.click?.category)
        val action = escapeScriptValue(trackingParams?.click?.action)
        val label = escapeScriptValue(trackingParams?.click?.label)
        val value = trackingParams?.click?.value ?: 0
        val nonInteraction = trackingParams?.click?.nonInteractor ?: 0
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale.
        return String.format(
            Locale.US,
            "ga_trackEventAll(\"%1\$s\", \"%2\$s\", \"%3\$s\", %4\$d, %5\$d)",
            category,
            action,
            label,
            value,
            nonInteraction
        )
    }

    /**
     * Only the three text fields are escaped; dataTrackV and dataTrackNi are inserted through
     * their string form.
     */
    fun buildShowScript(showTracking: TrackShowTracking): String {
        return "ga_trackEventAll('" + escapeScriptValue(showTracking.dataTrackC) + "', '" + escapeScriptValue(showTracking.dataTrackA) + "', '" + escapeScriptValue(showTracking.dataTrackL) + "', " + showTracking.dataTrackV + ", " + showTracking.dataTrackNi + ");"
    }

    /**
     * Builds a JavaScript data object for the page, then a trackPTrafico call, then
     * mobile_appusers_trackAnalyticsNativeData(data); buildClicksScript and buildImpressionsScript
     * fall back to it.
     */
    fun buildTrackingScript(trackingInfo: TrackingInfo?): String {
        val title = escapeScriptValue(trackingInfo?.title)
        val url = escapeScriptValue(trackingInfo?.url)
        val path = escapeScriptValue(trackingInfo?.path)
        val reduced = escapeScriptValue(trackingInfo?.reduced)

        val cds = customDimensionsJson(trackingInfo)
        val cgs = contentGroupsJson(trackingInfo)
        var trackPTrafico = "trackPTrafico(\"$reduced\");"

        // The deep-link branch is taken when the tracker's URL is non-empty and contains the page
        // path; when path is null the test becomes contains(""), which is true for any non-empty
        // URL.
        if (!deepLinkTracker.url.isNullOrEmpty() && deepLinkTracker.url?.contains(
                trackingInfo?.path ?: ""
            ) == true
        ) {
            // The tracker's script replaces the plain trackPTrafico call, and reset is called on
            // the tracker before the script is returned.
            trackPTrafico = deepLinkTracker.getTrackPTraficoScript(reduced)
            deepLinkTracker.reset()
        }

        // For title Home and reduced r, this yields var data = {"title":
        // "Home",...,"contentGroups":
        // {}};trackPTrafico("r");mobile_appusers_trackAnalyticsNativeData(data);.
        return "var data = {\"title\": \"" + title + "\",\"url\": \"" + url + "\",\"path\": \"" + path +
            "\",\"reduced\": \"" + reduced + "\",\"customDimensions\": " + cds + ",\"contentGroups\": " + cgs +
            "};" + trackPTrafico + "mobile_appusers_trackAnalyticsNativeData(data);"
    }

    /**
     * escapeJson returns null for null input, so null gives the quoted text "null".
     */
    fun escapeJsonString(value: String?): String {
        return "\"" + StringEscapeUtils.escapeJson(value) + "\""
    }

    /**
     * Null impressions or an empty list give an empty string; otherwise ["a", "b"] becomes
     * "a","b", which buildImpressionsScript wraps in square brackets.
     */
    fun impressionsJson(impressions: TrackImpressions?): String {
        val trackImpressions = impressions?.trackImpressions ?: return ""

        return if (trackImpressions.isNotEmpty()) {
            val arr = ArrayList<String>()
            for (impressionString in trackImpressions) {
                val escapeString = StringEscapeUtils.escapeJson(impressionString)
                arr.add("\"$escapeString\"")
            }
            TextUtils.join(",", arr)
        } else {
            ""
        }
    }

    /**
     * TrackClicks is passed where TrackingInfo is expected, so its base fields go through the same
     * escaping and dimension logic as a page view.
     */
    fun buildClicksScript(clicks: TrackClicks?): String {
        val title = escapeScriptValue(clicks?.title)
        val url = escapeScriptValue(clicks?.url)
        val path = escapeScriptValue(clicks?.path)
        val reduced = escapeScriptValue(clicks?.reduced)

        val cds = customDimensionsJson(clicks)
        val cgs = contentGroupsJson(clicks)

        // With no clicks the plain page script is returned; otherwise the click payload is added
        // as a JSON string literal, with no trackPTrafico call and no deep-link check.
        return if (clicks?.trackingClicks.isNullOrEmpty())
            buildTrackingScript(clicks)
        else
            String.format(
                Locale.US,
                "var data = {\"title\": \"%1\$s\",\"url\": \"%2\$s\",\"path\": \"%3\$s\",\"reduced\": \"%4\$s\",\"customDimensions\": %5\$s,\"contentGroups\": %6\$s,\"trackClicks\": %7\$s};mobile_appusers_trackAnalyticsNativeData(data);",
                title,
                url,
                path,
                reduced,
                cds,
                cgs,
                escapeJsonString(clicks?.trackingClicks)
            )
    }

    /**
     * Falls back to buildTrackingScript when there are no impressions; otherwise it adds the
     * trackImpressions array to the data object.
     */
    fun buildImpressionsScript(impressions: TrackImpressions?): String {
        val title = escapeScriptValue(impressions?.title)
        val url = escapeScriptValue(impressions?.url)
        val path = escapeScriptValue(impressions?.path)
        val reduced = escapeScriptValue(impressions?.reduced)

        val cds = customDimensionsJson(impressions)
        val cgs = contentGroupsJson(impressions)

        return if (impressions?.trackImpressions.isNullOrEmpty())
            buildTrackingScript(impressions)
        else {
            // The same deep-link rule as in buildTrackingScript decides which trackPTrafico script
            // is used.
            var trackPTrafico = "trackPTrafico(\"$reduced\");"

            if (!deepLinkTracker.url.isNullOrEmpty() && deepLinkTracker.url?.contains(
                    impressions?.path ?: ""
                ) == true
            ) {
                trackPTrafico = deepLinkTracker.getTrackPTraficoScript(reduced)
                deepLinkTracker.reset()
            }

            "var data = {\"title\": \"" + title + "\",\"url\": \"" + url + "\",\"path\": \"" + path +
                "\",\"reduced\": \"" + reduced + "\",\"customDimensions\": " + cds + ",\"contentGroups\": " + cgs +
                ",\"trackImpressions\": [" + impressionsJson(impressions) + "]};" + trackPTrafico +
                "mobile_appusers_trackAnalyticsNativeData(data);"
        }
    }

    /**
     * Fans one event out to Firebase, AppsFlyer and Facebook in that order; each of those methods
     * handles a null event name itself.
     */
    fun trackEvent(
        context: Context,
        eventName: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        logFirebaseEvent(context, eventName, propertyName, propertyValue)
        logAppsFlyerEvent(context, eventName, propertyName, propertyValue)
        logFacebookEvent(context, eventName, propertyName, propertyValue)
    }

    fun logAppsFlyerEvent(
        context: Context,
        eventName: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        // A null event name sends nothing; the value map is built only when both property name and
        // value are present, otherwise null is passed.
        if (eventName != null) {
            var eventValues: MutableMap<String, Any>? = null
            if (propertyName != null && propertyValue != null) {
                eventValues = HashMap()
                eventValues[propertyName] = propertyValue
            }
            AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
        }
    }

    fun logFacebookEvent(
        context: Context,
        eventName: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        // Covers callers that log before init, using the application context.
        if (!::appEventsLogger.isInitialized) {
            appEventsLogger = AppEventsLogger.newLogger(context.applicationContext)
        }

        if (eventName != null) {
            if (propertyName != null && propertyValue != null) {
                val bundle = Bundle()
                bundle.putString(propertyName, propertyValue)
                appEventsLogger.logEvent(eventName, bundle)
            } else {
                appEventsLogger.logEvent(eventName)
            }

            // flush asks the SDK to send queued events now rather than waiting for a later batch.
            appEventsLogger.flush()
        }

        // The debug toast appears even when eventName is null and nothing was logged.
        if (FeatureFlags.isOnDebugMode()) {
            Toast.makeText(
                context,
                "Event: $eventName, key: $propertyName, value: $propertyValue",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    fun logFirebaseEvent(
        context: Context,
        eventName: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        // The bundle stays null unless both property name and value are given.
        var logValue: Bundle? = null
        if (eventName != null) {
            if (propertyName != null && propertyValue != null) {
                logValue = Bundle()
                logValue.putString(propertyName, propertyValue)
            }

            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            // Spaces become underscores, so "sign up" is logged as sign_up.
            firebaseAnalytics.logEvent(
                eventName.replace(" ", "_"),
                logValue
            )
        }
    }

    /**
     * Packs the separate fields into a TrackingInfo and sends it like any page view.
     */
    fun sendPageInfo(
        title: String?,
        url: String?,
        path: String?,
        reduced: String?,
        customDimensions: Map<String, String>?,
        contentGroups: Map<String, String>?
    ) {
        sendTrackingInfo(TrackingInfo(title, url, path, reduced, contentGroups, customDimensions))
    }

    fun sendTrackingInfo(trackingInfo: TrackingInfo?) {
        // A null info sends nothing, unlike sendProvidersParams, which still sends a script built
        // from defaults.
        if (trackingInfo == null) {
            return
        }

        val trackScript = buildTrackingScript(trackingInfo)
        runJavascript(trackScript)
    }

    /**
     * Null params are not skipped: they produce ga_trackEventAll("", "", "", 0, 0).
     */
    fun sendProvidersParams(trackingParams: ProvidersTrackingParams?) {
        runJavascript(buildProvidersScript(trackingParams))
    }

    fun sendShowTracking(trackShowTracking: TrackShowTracking) {
        runJavascript(buildShowScript(trackShowTracking))
    }

    fun sendClicks(clicks: TrackClicks?) {
        // Null clicks send nothing.
        if (clicks == null) {
            return
        }

        val trackScript = buildClicksScript(clicks)
        runJavascript(trackScript)
    }

    fun sendImpressions(impressions: TrackImpressions?) {
        // Null impressions send nothing.
        if (impressions == null) {
            return
        }

        val trackScript = buildImpressionsScript(impressions)
        runJavascript(trackScript)
    }

}
