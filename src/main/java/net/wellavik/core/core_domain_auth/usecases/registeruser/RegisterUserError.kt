package net.wellavik.core.core_domain_auth.usecases.registeruser

import net.wellavik.libraries.base.classes.CustomError

sealed class RegisterUserError : CustomError() {
    /** The backend refused the registration. */
    object NotRegistered : RegisterUserError()
}
