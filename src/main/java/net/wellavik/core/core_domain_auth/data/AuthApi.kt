package net.wellavik.core.core_domain_auth.data

import io.reactivex.Single
import net.wellavik.framework.network.retrofit.apiService
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The backend's user API (EnvironmentUrls.userUrl): e-mail and registration checks, and
 * registration, which answers with the new session's cookies.
 */
interface AuthApi {

    @FormUrlEncoded
    @POST("email/validate")
    fun validateEmail(@Field("email") email: String): Single<EmailValidation>

    @FormUrlEncoded
    @POST("registration/validate")
    fun validateRegistration(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("date") date: String,
        @Field("countryId") countryId: String,
        @Field("role") role: String
    ): Single<RegistrationValidation>

    /**
     * Null fields are left out of the request.
     */
    @FormUrlEncoded
    @POST("register")
    fun register(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("date") date: String,
        @Field("countryId") countryId: String,
        @Field("townId") townId: String,
        @Field("regionId") regionId: String,
        @Field("role") role: String,
        @Field("facebookId") facebookId: String?,
        @Field("userAgent") userAgent: String,
        @Field("bulletin") bulletin: Boolean,
        @Field("customerId") customerId: String,
        @Field("facebookToken") facebookToken: String?,
        @Field("googleToken") googleToken: String?,
        @Field("type") type: String,
        @Field("phone") phone: String?
    ): Single<Response<ResponseBody>>

    /** The answer to an e-mail check: whether it is an address, and whether a user has it. */
    class EmailValidation(val valid: Boolean, val registered: Boolean)

    /** The answer to a registration check: the names of the fields that are wrong. */
    class RegistrationValidation(val errors: List<String>)

    companion object {
        fun create(): AuthApi = apiService(EnvironmentUrls.userUrl)
    }
}
