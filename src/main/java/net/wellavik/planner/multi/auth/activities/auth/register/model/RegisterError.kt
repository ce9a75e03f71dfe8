package net.wellavik.planner.multi.auth.activities.auth.register.model

import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.ErrorResponse

/**
 * What registration reports as wrong: a field that fails checkData, or a failed step, which keeps
 * the use case's [error].
 */
sealed class RegisterError(val error: ErrorResponse? = null) : CustomError() {
    class NameError : RegisterError()
    class EmailError(error: ErrorResponse? = null) : RegisterError(error)
    class PasswordError : RegisterError()
    class RoleError : RegisterError()
    class DateError : RegisterError()
    class CountryError : RegisterError()
    class CityError : RegisterError()
    class EmailInvalidError(error: ErrorResponse) : RegisterError(error)
    class EmailTakenError(error: ErrorResponse) : RegisterError(error)
    class CountryListError(error: ErrorResponse) : RegisterError(error)
    class NotValidatedError(error: ErrorResponse) : RegisterError(error)
    class NotRegisteredError(error: ErrorResponse) : RegisterError(error)
}
