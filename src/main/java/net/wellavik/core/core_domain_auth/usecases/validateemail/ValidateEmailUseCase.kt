/*
 * Maps the backend's e-mail check to a Result with no value: it succeeds only when the address is
 * valid and unused, and a call that fails becomes ValidateEmailError.Failed.
 */
package net.wellavik.core.core_domain_auth.usecases.validateemail

import io.reactivex.Single
import net.wellavik.core.core_domain_auth.data.AuthApi
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success

/**
 * Asks the backend whether an e-mail can be registered.
 */
class ValidateEmailUseCase(private val api: AuthApi = AuthApi.create()) {

    operator fun invoke(email: String): Single<Result<Unit, CustomError>> =
        api.validateEmail(email)
            .map<Result<Unit, CustomError>> {
                // Order matters here: an invalid address is reported as Invalid even when
                // registered is also true.
                when {
                    !it.valid -> Failure(ValidateEmailError.Invalid)
                    it.registered -> Failure(ValidateEmailError.AlreadyRegistered)
                    else -> Success(Unit)
                }
            }
            .onErrorReturn { Failure(ValidateEmailError.Failed) }
}
