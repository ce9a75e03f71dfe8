package net.wellavik.core.core_domain_auth.usecases.validateemail

import net.wellavik.libraries.base.classes.CustomError

sealed class ValidateEmailError : CustomError() {
    /** Not an e-mail address. */
    object Invalid : ValidateEmailError()

    /** The check could not be made. */
    object Failed : ValidateEmailError()

    /** A user already has it. */
    object AlreadyRegistered : ValidateEmailError()
}
