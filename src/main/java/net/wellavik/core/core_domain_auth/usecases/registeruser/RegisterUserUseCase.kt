/*
 * Sends a RegisterUserInput field by field to AuthApi.register and turns the raw HTTP response
 * into a Result. A Gson parse error is thrown inside map, so it reaches onErrorReturn just like a
 * network error and goes to the same mapper.
 */
package net.wellavik.core.core_domain_auth.usecases.registeruser

import com.google.gson.Gson
import io.reactivex.Single
import kotlin.reflect.KClass
import net.wellavik.core.core_domain_auth.data.AuthApi
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthResponse
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success

/**
 * Registers the user; the backend's answer, read as a [type], holds the new session's cookies. A
 * refusal gives [RegisterUserError.NotRegistered], a call that fails RegisterUserFailureMapper's
 * error.
 */
class RegisterUserUseCase(private val api: AuthApi = AuthApi.create()) {

    /**
     * The fields go in the order of AuthApi.register's parameters, and since most are Strings a
     * swap would still compile. T only picks the class Gson reads into; the Result is typed as
     * AuthResponse.
     */
    operator fun <T : AuthResponse> invoke(input: RegisterUserInput, type: KClass<T>): Single<Result<AuthResponse, CustomError>> =
        api.register(
            input.name, input.email, input.password, input.date, input.countryId, input.townId, input.regionId,
            input.role, input.facebookId, input.userAgent, input.bulletin, input.customerId, input.facebookToken,
            input.googleToken, input.type, input.phone
        )
            .map<Result<AuthResponse, CustomError>> { response ->
                val body = response.body()
                // use closes the body once Gson has read it. Any non-2xx status, such as 409,
                // gives NotRegistered without the body being read.
                if (response.isSuccessful && body != null) Success(body.use { Gson().fromJson(it.charStream(), type.java) })
                else Failure(RegisterUserError.NotRegistered)
            }
            .onErrorReturn(RegisterUserFailureMapper)
}
