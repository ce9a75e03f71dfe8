/*
 * Gson maps the authentication result onto a single cookie object holding the phpSessionId, uc,
 * userId and userType strings.
 */
package net.wellavik.core.core_domain_auth.domain.entities.responses

import com.google.gson.annotations.SerializedName

class AuthResponse(
    val cookie: Cookie
) {
    /**
     * Gson accepts either the camelCase name or the upper-case alternate when reading each field,
     * and writes only the camelCase name; if both appear, the last one parsed wins.
     */
    class Cookie(
        @SerializedName(
            value = "phpSessionId",
            alternate = ["PHPSESSID"]
        )
        val phpSessionId: String,

        @SerializedName(
            value = "uc",
            alternate = ["UC"]
        )
        val uc: String,

        @SerializedName(
            value = "userId",
            alternate = ["USER_ID"]
        )
        val userId: String,

        @SerializedName(
            value = "userType",
            alternate = ["USER_TIPO"]
        )
        val userType: String
    )
}
