package net.wellavik.core.core_domain_auth.usecases.validateuserregistration

/**
 * The registration fields the backend checks before the user registers.
 */
class ValidateUserRegistrationInput(
    val name: String,
    val email: String,
    val password: String,
    val date: String,
    val countryId: String,
    val role: String
)
