/*
 * Sends the six checked fields to the backend and reduces its answer to success or a single error.
 * Any listed field error gives NotValidated, and so does a failed call, so callers can't tell
 * which field was wrong.
 */
package net.wellavik.core.core_domain_auth.usecases.validateuserregistration

import io.reactivex.Single
import net.wellavik.core.core_domain_auth.data.AuthApi
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success

/**
 * Has the backend check a registration before it is sent.
 */
class ValidateUserRegistrationUseCase(private val api: AuthApi = AuthApi.create()) {

    operator fun invoke(input: ValidateUserRegistrationInput): Single<Result<Unit, CustomError>> =
        api.validateRegistration(input.name, input.email, input.password, input.date, input.countryId, input.role)
            .map<Result<Unit, CustomError>> {
                // An empty errors list is the only success; for example, ["email"] fails.
                if (it.errors.isEmpty()) Success(Unit) else Failure(ValidateUserRegistrationError.NotValidated)
            }
            .onErrorReturn { Failure(ValidateUserRegistrationError.NotValidated) }
}
