/*
 * Models a nested payload in which every field is nullable: a callback, a redirect URL and
 * referrer details with optional custom dimensions.
 */
package net.wellavik.core.core_domain_auth.domain.entities.responses

import java.io.Serializable

data class AuthJsGatewayData(
    val response: Response?
) : Serializable {

    /**
     * The nested classes are Serializable too, because Java serialization needs every field it
     * writes to be serializable.
     */
    data class Response(
        val callback: String?,
        val redirectUrl: String?,
        val referrer: Referrer?
    ) : Serializable

    data class Referrer(
        val section: String?,
        val title: String?,
        val url: String?,
        val reduced: String?,
        val customDimensions: Map<String, String>?
    ) : Serializable
}
