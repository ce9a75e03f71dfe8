package net.wellavik.framework.network

object AppConstants {
    /** Names this app to the API, in every call's x-app-partner-key header. */
    const val PARTNER_KEY = "wellavik-android"
}
