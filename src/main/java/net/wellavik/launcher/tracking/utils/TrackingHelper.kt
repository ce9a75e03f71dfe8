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
    private val mainHandler = Handler(Looper.getMainLooper())
    lateinit var trackingWebView: AnalyticsWebView
    lateinit var deepLinkTracker: DeepLinkTracker
    lateinit var appEventsLogger: AppEventsLogger
    private var consentJavascript: String? = null

    private fun initWebView(context: Context) {
        trackingWebView = AnalyticsWebView(context)
    }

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

    private fun initComscore(pppContext: Context) {
        // Setup the publisher configuration
        val publisherConfig =
            PublisherConfiguration.Builder().publisherId(KaluesProvider.comscoreProjectId()).build()

        // Access and configure Analytics with the publisher configuration
        val analyticsConfig = Analytics.getConfiguration()
        analyticsConfig.addClient(publisherConfig)
        analyticsConfig.enableImplementationValidationMode()

        // Start Analytics
        Analytics.start(pppContext)
    }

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
        consentJavascript?.let { trackingWebView.pendingEvents.add(0, it) }
        reloadWebView()
    }

    fun logEvent(context: Context, eventFireBase: String?, propertyName: String?, propertyValue: String?) =
        trackEvent(context, eventFireBase, propertyName, propertyValue)

    fun trackScreen(screenName: String) =
        logFirebaseEvent(MainApplication.context, "screen_view", "screen_name", screenName)

    fun setAbTestCookie(domain: String) {
        try {
            val value = URLEncoder.encode("{\"ABTestVendorNativeCatalog\":1}", "utf-8")
            CookieStore.setCookie(domain, "_pb_ss_exp", value)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    fun setIeCookie(domain: String, ieValue: String) {
        CookieStore.setCookie(domain, "ie", ieValue)
    }

    fun setZOrigen2(zOrigenValue: String) {
        trackingWebView.evaluateScript("setZOrigen($zOrigenValue);")
    }

    fun contentGroupsJson(pppTrackingInfo: TrackingInfo?): String {
        return getJsonString(pppTrackingInfo?.contentGroups)
    }

    fun customDimensionsJson(pppTrackingInfo: TrackingInfo?): String {
        return getJsonString(pppTrackingInfo?.customDimensions)
    }

    private fun getJsonString(pppMap: Map<String, String>?): String {
        if (pppMap == null) {
            return "{}"
        }

        val json = JSONObject(pppMap).toString()
        return json.replace("\\/", "/")
    }

    private fun escapeScriptValue(value: String?): String {
        return StringEscapeUtils.escapeEcmaScript(value ?: "")
    }

    fun buildProvidersScript(pppBody: ProvidersTrackingParams?): String {
        val category = escapeScriptValue(pppBody?.click?.category)
        val action = escapeScriptValue(pppBody?.click?.action)
        val label = escapeScriptValue(pppBody?.click?.label)
        val value = pppBody?.click?.value ?: 0
        val nonInteraction = pppBody?.click?.nonInteractor ?: 0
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

    fun buildShowScript(pppBody: TrackShowTracking): String {
        return "ga_trackEventAll('" + escapeScriptValue(pppBody.dataTrackC) + "', '" + escapeScriptValue(pppBody.dataTrackA) + "', '" + escapeScriptValue(pppBody.dataTrackL) + "', " + pppBody.dataTrackV + ", " + pppBody.dataTrackNi + ");"
    }

    fun buildTrackingScript(pppTrackingInfo: TrackingInfo?): String {
        val title = escapeScriptValue(pppTrackingInfo?.title)
        val url = escapeScriptValue(pppTrackingInfo?.url)
        val path = escapeScriptValue(pppTrackingInfo?.path)
        val reduced = escapeScriptValue(pppTrackingInfo?.reduced)

        val cds = customDimensionsJson(pppTrackingInfo)
        val cgs = contentGroupsJson(pppTrackingInfo)
        var trackPTrafico = "trackPTrafico(\"$reduced\");"

        if (!deepLinkTracker.url.isNullOrEmpty() && deepLinkTracker.url?.contains(
                pppTrackingInfo?.path ?: ""
            ) == true
        ) {
            trackPTrafico = deepLinkTracker.getTrackPTraficoScript(reduced)
            deepLinkTracker.reset()
        }

        return "var data = {\"title\": \"" + title + "\",\"url\": \"" + url + "\",\"path\": \"" + path +
            "\",\"reduced\": \"" + reduced + "\",\"customDimensions\": " + cds + ",\"contentGroups\": " + cgs +
            "};" + trackPTrafico + "mobile_appusers_trackAnalyticsNativeData(data);"
    }

    fun escapeJsonString(value: String?): String {
        return "\"" + StringEscapeUtils.escapeJson(value) + "\""
    }

    fun impressionsJson(pppTrackImpressions: TrackImpressions?): String {
        val trackImpressions = pppTrackImpressions?.trackImpressions ?: return ""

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

    fun buildClicksScript(pppTrackingClicks: TrackClicks?): String {
        val title = escapeScriptValue(pppTrackingClicks?.title)
        val url = escapeScriptValue(pppTrackingClicks?.url)
        val path = escapeScriptValue(pppTrackingClicks?.path)
        val reduced = escapeScriptValue(pppTrackingClicks?.reduced)

        val cds = customDimensionsJson(pppTrackingClicks)
        val cgs = contentGroupsJson(pppTrackingClicks)

        return if (pppTrackingClicks?.trackingClicks.isNullOrEmpty())
            buildTrackingScript(pppTrackingClicks)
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
                escapeJsonString(pppTrackingClicks?.trackingClicks)
            )
    }

    fun buildImpressionsScript(pppTrackingImpressions: TrackImpressions?): String {
        val title = escapeScriptValue(pppTrackingImpressions?.title)
        val url = escapeScriptValue(pppTrackingImpressions?.url)
        val path = escapeScriptValue(pppTrackingImpressions?.path)
        val reduced = escapeScriptValue(pppTrackingImpressions?.reduced)

        val cds = customDimensionsJson(pppTrackingImpressions)
        val cgs = contentGroupsJson(pppTrackingImpressions)

        return if (pppTrackingImpressions?.trackImpressions.isNullOrEmpty())
            buildTrackingScript(pppTrackingImpressions)
        else {
            var trackPTrafico = "trackPTrafico(\"$reduced\");"

            if (!deepLinkTracker.url.isNullOrEmpty() && deepLinkTracker.url?.contains(
                    pppTrackingImpressions?.path ?: ""
                ) == true
            ) {
                trackPTrafico = deepLinkTracker.getTrackPTraficoScript(reduced)
                deepLinkTracker.reset()
            }

            "var data = {\"title\": \"" + title + "\",\"url\": \"" + url + "\",\"path\": \"" + path +
                "\",\"reduced\": \"" + reduced + "\",\"customDimensions\": " + cds + ",\"contentGroups\": " + cgs +
                ",\"trackImpressions\": [" + impressionsJson(pppTrackingImpressions) + "]};" + trackPTrafico +
                "mobile_appusers_trackAnalyticsNativeData(data);"
        }
    }

    fun trackEvent(
        context: Context,
        eventFireBase: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        logFirebaseEvent(context, eventFireBase, propertyName, propertyValue)
        logAppsFlyerEvent(context, eventFireBase, propertyName, propertyValue)
        logFacebookEvent(context, eventFireBase, propertyName, propertyValue)
    }

    fun logAppsFlyerEvent(
        context: Context,
        eventFireBase: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        if (eventFireBase != null) {
            var eventValues: MutableMap<String, Any>? = null
            if (propertyName != null && propertyValue != null) {
                eventValues = HashMap()
                eventValues[propertyName] = propertyValue
            }
            AppsFlyerLib.getInstance().logEvent(context, eventFireBase, eventValues)
        }
    }

    fun logFacebookEvent(
        pContext: Context,
        eventFireBase: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        if (!::appEventsLogger.isInitialized) {
            appEventsLogger = AppEventsLogger.newLogger(pContext.applicationContext)
        }

        if (eventFireBase != null) {
            if (propertyName != null && propertyValue != null) {
                val bundle = Bundle()
                bundle.putString(propertyName, propertyValue)
                appEventsLogger.logEvent(eventFireBase, bundle)
            } else {
                appEventsLogger.logEvent(eventFireBase)
            }

            appEventsLogger.flush()
        }

        if (FeatureFlags.isOnDebugMode()) {
            Toast.makeText(
                pContext,
                "Event: $eventFireBase, key: $propertyName, value: $propertyValue",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    fun logFirebaseEvent(
        context: Context,
        eventFireBase: String?,
        propertyName: String?,
        propertyValue: String?
    ) {
        var logValue: Bundle? = null
        if (eventFireBase != null) {
            if (propertyName != null && propertyValue != null) {
                logValue = Bundle()
                logValue.putString(propertyName, propertyValue)
            }

            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics.logEvent(
                eventFireBase.replace(" ", "_"),
                logValue
            )
        }
    }

    fun sendPageInfo(
        pppTitle: String?,
        pppUrl: String?,
        pppPath: String?,
        pppReduced: String?,
        pppCd: Map<String, String>?,
        pppCGs: Map<String, String>?
    ) {
        sendTrackingInfo(TrackingInfo(pppTitle, pppUrl, pppPath, pppReduced, pppCGs, pppCd))
    }

    fun sendTrackingInfo(pppTrackingInfo: TrackingInfo?) {
        if (pppTrackingInfo == null) {
            return
        }

        val trackScript = buildTrackingScript(pppTrackingInfo)
        runJavascript(trackScript)
    }

    fun sendProvidersParams(pppContactProvider: ProvidersTrackingParams?) {
        runJavascript(buildProvidersScript(pppContactProvider))
    }

    fun sendShowTracking(trackShowTracking: TrackShowTracking) {
        runJavascript(buildShowScript(trackShowTracking))
    }

    fun sendClicks(pppTrackingClicks: TrackClicks?) {
        if (pppTrackingClicks == null) {
            return
        }

        val trackScript = buildClicksScript(pppTrackingClicks)
        runJavascript(trackScript)
    }

    fun sendImpressions(pppTrackingImpressions: TrackImpressions?) {
        if (pppTrackingImpressions == null) {
            return
        }

        val trackScript = buildImpressionsScript(pppTrackingImpressions)
        runJavascript(trackScript)
    }

}
