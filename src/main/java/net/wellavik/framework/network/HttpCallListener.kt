package net.wellavik.framework.network

import net.wellavik.libraries.httpclient.client.HttpCallSummary

/**
 * Told of the HTTP calls the app's API clients report (see HttpCallSummary).
 */
interface HttpCallListener {
    fun handleHttpCallSummary(httpCallSummary: HttpCallSummary)
}
