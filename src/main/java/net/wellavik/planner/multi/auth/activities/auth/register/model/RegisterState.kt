/*
 * Lists the states the registration screen moves through. Plain objects mark validation, loading
 * and completion steps. Two states carry data: the country list with its request flag and cache
 * origin, and the sign-in type with the response cookie.
 */
package net.wellavik.planner.multi.auth.activities.auth.register.model

import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthResponse
import net.wellavik.planner.multi.auth.activities.auth.model.AuthType

internal sealed class RegisterState {

  object ValidatingEmail : RegisterState()
  object Registered : RegisterState()
  object ValidatingRegistration : RegisterState()
  object Loading: RegisterState()

  class CountriesLoaded(val countries: List<Country>, val selectAll: Boolean, val fromCache: Boolean) : RegisterState()
  class Authenticated(val authType: AuthType, val cookies: AuthResponse.Cookie) : RegisterState()
}
