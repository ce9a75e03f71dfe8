package com.appsflyer

import android.content.Context

/**
 * Stand-in for the AppsFlyer SDK: its served AAR can't run under Robolectric (a class it loads, from
 * a module Maven Central doesn't serve, is missing). It records the events it is given.
 */
class AppsFlyerLib private constructor() {

    val loggedEvents = mutableListOf<Pair<String, Map<String, Any>?>>()

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        loggedEvents.add(eventName to eventValues)
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
