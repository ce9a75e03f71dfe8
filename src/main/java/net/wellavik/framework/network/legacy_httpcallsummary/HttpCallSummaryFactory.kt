package net.wellavik.framework.network.legacy_httpcallsummary

import net.wellavik.libraries.httpclient.client.HttpCallSummary
import okhttp3.FormBody
import okhttp3.Response

object HttpCallSummaryFactory {

    /**
     * Summarises [response] and its request. The body is peeked, so the caller still reads it
     * whole; a call is an API call when the server answered JSON.
     */
    fun fromResponse(response: Response): HttpCallSummary {
        val request = response.request()
        val form = request.body() as? FormBody
        val formParams = linkedMapOf<String, String>()
        if (form != null) {
            for (i in 0 until form.size()) formParams[form.name(i)] = form.value(i)
        }
        val body = response.body()
        return HttpCallSummary(
            requestMethod = request.method(),
            url = request.url().toString(),
            responseCode = response.code(),
            responseBody = if (body == null) "" else response.peekBody(Long.MAX_VALUE).string(),
            formParams = formParams,
            message = response.message(),
            isApiCall = body?.contentType()?.subtype() == "json",
        )
    }
}
