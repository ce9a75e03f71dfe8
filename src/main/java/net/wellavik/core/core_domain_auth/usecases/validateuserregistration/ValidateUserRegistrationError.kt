package net.wellavik.core.core_domain_auth.usecases.validateuserregistration

import net.wellavik.libraries.base.classes.CustomError

sealed class ValidateUserRegistrationError : CustomError() {
    /** The backend found a field wrong, or could not check them. */
    object NotValidated : ValidateUserRegistrationError()
}
