package com.google.firebase.crashlytics

/**
 * Stand-in for Firebase Crashlytics: the served client needs a build id that only its Gradle plugin
 * writes, so it can't start in this build. It keeps what it is given.
 */
class FirebaseCrashlytics private constructor() {

    var collectionEnabled: Boolean? = null
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
