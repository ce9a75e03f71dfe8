/*
 * Turns a failed HTTP call summary into a flat JSON report and hands it to one tracker class,
 * chosen by request method and URL prefix. Section base URLs are rebuilt from EnvironmentUrls on
 * every read, so routing follows the current environment. buildErrorParams collects the fields and
 * toJson serializes them. reportError then picks the tracker from an ordered chain in which the
 * first matching branch wins.
 */
package net.wellavik.launcher.tracking.nonfatalerrors

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.wellavik.launcher.commons.data.utils.NativeSection
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.tracking.nonfatalerrors.trackers.*
import net.wellavik.libraries.httpclient.client.HttpCallSummary

class ApiErrorReporter {
    /**
     * These report keys are written by buildErrorParams, and every report carries all seven.
     */
    val keyRequestMethod = "api_error_request_method"
    val keyUrl = "api_error_url"
    val keyResponseCode = "api_error_response_code"
    val keyResponseBody = "api_error_response_body"
    val keyFormParams = "api_error_form_params"
    val keyUserId = "error_user_id"
    val keyMessage = "error_message"

    // Max length for response body in error reports
    val maxBodyLength = 200

    /** Base URLs and paths usados para decidir en qué sección del flujo hemos fallado.
     * Se construyen dinámicamente con EnvironmentUrls.
     */
    val homeUrl: String
        get() {
            val urls = EnvironmentUrls
            // The trailing slash lets reportError append a relative path such as tools/main
            // directly.
            return urls.coreUrl + "/" + urls.nativeHomeUrl + "/"
        }

    val plannerUrl: String
        get() {
            val urls = EnvironmentUrls
            // Planner routes use toolsUrl rather than coreUrl, so checklist and guestlist errors
            // are matched under this prefix.
            return urls.toolsUrl + "/" + urls.nativeChecklistUrl + "/"
        }

    val chatUrl: String
        get() {
            return getSectionUrl(NativeSection.NATIVE_CHAT)
        }

    val vendorsUrl: String
        get() {
            return getSectionUrl(NativeSection.NATIVE_VENDORS)
        }

    fun getSectionUrl(nativeSection: NativeSection): String {
        val urls = EnvironmentUrls
        return when (nativeSection) {
            NativeSection.NATIVE_ONBOARDING ->
                urls.usersUrl + "/" + urls.nativeOnboardingUrl + "/"

            NativeSection.NATIVE_VENDORS ->
                urls.coreUrl + "/" + urls.nativeVendorsUrl(FeatureFlags.vendorsUrlParam()) + "/"

            NativeSection.NATIVE_CHAT ->
                urls.coreUrl + "/" +  urls.nativeChatUrl + "/"

            NativeSection.NATIVE_HOME ->
                urls.coreUrl + "/" + urls.nativeHomeUrl + "/"

            else -> ""
        }
    }

    /**
     * Routing order matters. Anything that is not an API call goes to GenericApiErrorTracker
     * before any URL check. tools/main needs an exact match while the other routes use startsWith,
     * and API calls matching no branch go to DefaultApiErrorTracker.
     */
    fun reportError(httpCallSummary: HttpCallSummary, userId: String) {
        // The report is built once before routing, so whichever tracker is chosen receives the
        // same JSON.
        val reportJson = buildErrorJson(httpCallSummary, userId )

        if (!httpCallSummary.isApiCall) {
            GenericApiErrorTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url == "$homeUrl" + "tools/main") {
            ToolsMainTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$vendorsUrl" + "directory/categories")) {
            CategoriesTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$vendorsUrl" + "directory/favourites")) {
            FavouritesTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$vendorsUrl" + "directory/messages")) {
            MessagesTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$vendorsUrl" + "directory/search")) {
            SearchTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$plannerUrl" + "checklist/home")) {
            ChecklistHomeTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$plannerUrl" + "checklist/task/")) {
            // Because of the trailing slash in checklist/task/, a URL ending at checklist/task
            // with no id does not match here.
            ChecklistTaskTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/home")) {
            GuestlistHomeTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/event")) {
            // Each guestlist/event branch also tests the method, so a PATCH to that path reaches
            // the default tracker.
            GuestlistEventGetTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "POST" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/event")) {
            GuestlistEventPostTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "PUT" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/event")) {
            GuestlistEventPutTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "DELETE" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/event")) {
            GuestlistEventDeleteTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/guest")) {
            GuestGetTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "POST" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/guest")) {
            GuestPostTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "POST" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/import")) {
            GuestImportTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "POST" && httpCallSummary.url.startsWith("$plannerUrl" + "guestlist/group")) {
            GroupTracker().report(reportJson)
        } else if (httpCallSummary.requestMethod == "GET" && httpCallSummary.url.startsWith("$chatUrl" + "concierge/status")) {
            ConciergeStatusTracker().report(reportJson)
        } else {
            DefaultApiErrorTracker().report(reportJson)
        }
    }

    fun buildErrorJson(httpCallSummary: HttpCallSummary, userId: String): String {
        val customKeys = buildErrorParams(httpCallSummary, userId)
        return toJson(customKeys)
    }

    fun buildErrorParams(httpCallSummary: HttpCallSummary, userId: String): Map<String, String> {
        val customKeys = mutableMapOf<String, String>()
        customKeys[keyRequestMethod] = httpCallSummary.requestMethod
        customKeys[keyUrl] = httpCallSummary.url
        customKeys[keyResponseCode] = httpCallSummary.responseCode.toString()
        val body = httpCallSummary.responseBody
        // coerceAtMost caps the end index: a 500-char body keeps chars 0 to 199, and a 50-char
        // body is kept whole.
        customKeys[keyResponseBody] = body.substring(0, body.length.coerceAtMost(maxBodyLength))
        var parsedFormParams = ""
        for (param in httpCallSummary.formParams) {
            // Each pair becomes "[key = value] - ", so params a=1 and b=2 give "[a = 1] - [b = 2]
            // - " with a trailing separator. No params give an empty string.
            parsedFormParams += "[" + param.key + " = " + param.value + "] - "
        }
        customKeys[keyFormParams] = parsedFormParams
        customKeys[keyUserId] = userId
        customKeys[keyMessage] = httpCallSummary.message

        return customKeys
    }

    fun toJson(customKeys: Map<String, String>): String {
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
        return gson.toJson(customKeys)
    }
}
