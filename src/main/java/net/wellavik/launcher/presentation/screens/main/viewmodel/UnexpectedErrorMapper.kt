/*
 * Converts a stream error into a value, so an RxJava Single chain can carry on with a Result
 * instead of ending on the throwable.
 */
package net.wellavik.launcher.presentation.screens.main.viewmodel

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import net.wellavik.libraries.base.classes.ErrorResponse
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result

// Turns any error into a single failure carrying an unexpected error response.
object UnexpectedErrorMapper : Function<Throwable, SingleSource<out Result<String, ErrorResponse>>> {
    /**
     * Builds the Failure eagerly with Single.just; the throwable is handed to
     * ErrorResponse.Unexpected, not rethrown.
     */
    override fun apply(throwable: Throwable): SingleSource<out Result<String, ErrorResponse>> {
        return Single.just(Failure(ErrorResponse.Unexpected(throwable)))
    }

}
