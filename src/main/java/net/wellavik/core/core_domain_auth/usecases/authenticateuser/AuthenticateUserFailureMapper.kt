package net.wellavik.core.core_domain_auth.usecases.authenticateuser

import io.reactivex.functions.Function

import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthResponse
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Unexpected

/**
 * Every throwable, whatever its type, is wrapped in an Unexpected failure, so callers get a Result
 * value instead of a thrown error.
 */
object AuthenticateUserFailureMapper : Function<Throwable, Result<AuthResponse, CustomError>> {
    // The first constructor argument keeps its default; the throwable goes to the second one
    override fun apply(exception: Throwable): Result<AuthResponse, CustomError> =
        Failure(Unexpected(exception = exception))
}
