package net.wellavik.core.core_domain_auth.usecases.registeruser

import io.reactivex.functions.Function

import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthResponse
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Unexpected

/**
 * Every registration error, whatever its type, becomes an Unexpected failure that keeps the
 * throwable and uses the same Result type as a successful AuthResponse.
 */
object RegisterUserFailureMapper : Function<Throwable, Result<AuthResponse, CustomError>> {
    // The first constructor argument keeps its default; the throwable goes to the second one
    override fun apply(exception: Throwable): Result<AuthResponse, CustomError> =
        Failure(Unexpected(exception = exception))
}
