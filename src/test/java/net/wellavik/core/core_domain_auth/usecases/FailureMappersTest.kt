/*
 * Checks that the auth use cases' failure mappers and the main screen's error mapper turn a thrown
 * exception into a Failure value holding the same exception.
 */
package net.wellavik.core.core_domain_auth.usecases

import net.wellavik.core.core_domain_auth.usecases.authenticateuser.AuthenticateUserFailureMapper
import net.wellavik.core.core_domain_auth.usecases.registeruser.RegisterUserFailureMapper
import net.wellavik.launcher.presentation.screens.main.viewmodel.UnexpectedErrorMapper
import net.wellavik.libraries.base.classes.ErrorResponse
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Unexpected
import io.reactivex.Single
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import java.io.IOException

class FailureMappersTest {

    private val exception = IOException("offline")

    @Test
    fun authFailuresBecomeUnexpectedFailuresKeepingTheThrowable() {
        // Both mappers must give Failure(Unexpected) with the very IOException and no message.
        for (mapper in listOf(AuthenticateUserFailureMapper, RegisterUserFailureMapper)) {
            val error = (mapper.apply(exception) as Failure).error as Unexpected
            assertSame(exception, error.exception)
            assertNull(error.message)
        }
    }

    @Test
    fun anErrorInAChainBecomesAFailureValue() {
        // onErrorResumeNext with the mapper turns the error into a success value, so blockingGet
        // returns instead of throwing.
        val result = Single.error<Result<String, ErrorResponse>>(exception)
            .onErrorResumeNext(UnexpectedErrorMapper)
            .blockingGet()
        // Identity, not equality, is checked.
        assertSame(exception, ((result as Failure).error as ErrorResponse.Unexpected).throwable)
    }
}
