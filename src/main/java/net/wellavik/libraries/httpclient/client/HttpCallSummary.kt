package net.wellavik.libraries.httpclient.client

/**
 * What is reported of one HTTP call. It travels as JSON (Gson) from the API clients to the main
 * screen, so every field has a default.
 */
data class HttpCallSummary(
    val requestMethod: String = "",
    val url: String = "",
    val responseCode: Int = 0,
    val responseBody: String = "",
    val formParams: Map<String, String> = emptyMap(),
    val message: String = "",
    val isApiCall: Boolean = false,
) {
    fun isSuccessful(): Boolean = responseCode in 200..299

    fun getStatusCode(): Int = responseCode

    fun getBody(): String = responseBody
}
