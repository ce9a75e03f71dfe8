package net.wellavik.framework.network

import okhttp3.Credentials

object AuthHeaders {
    /** The Authorization header of the app's API calls: HTTP Basic, the app's partner key as user. */
    fun getAuthorization(): String = Credentials.basic(AppConstants.PARTNER_KEY, "")
}
