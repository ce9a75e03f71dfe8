/*
 * Pairs each sign-in method with a string; registerUser matches input.type against these.
 */
package net.wellavik.planner.multi.auth.activities.auth.model

internal enum class AuthType(val value: String) {
  FACEBOOK("facebook"),
  GOOGLE("google"),
  EMAIL("")
}
