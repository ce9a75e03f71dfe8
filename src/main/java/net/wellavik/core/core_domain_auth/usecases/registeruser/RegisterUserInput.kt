/*
 * Carries registration data for the register-user use case: required account, location and client
 * fields, plus optional social ids and tokens, an avatar file and a phone number.
 */
package net.wellavik.core.core_domain_auth.usecases.registeruser

import java.io.File

/**
 * Optional parameters default to null but sit among required ones, so leaving one out forces named
 * arguments for every parameter after it.
 */
class RegisterUserInput(
    val name: String,
    val email: String,
    val password: String,
    val date: String,
    val countryId: String,
    val townId: String,
    val regionId: String,
    val role: String,
    val facebookId: String? = null,
    val userAgent: String,
    val bulletin: Boolean,
    val customerId: String,
    val facebookToken: String? = null,
    val googleToken: String? = null,
    val type: String,
    val avatar: File? = null,
    val phone: String? = null
)
