/*
 * Pairs each registration role with the code string that stands for it.
 */
package net.wellavik.planner.multi.auth.activities.auth.register.model

internal enum class UserRole(val code: String) {
  BRIDE("1"),
  GROOM("2"),
  RELATIVES("3"),
  GUESTS("4"),
  PROFESSIONALS("5"),
  PRESS("6"),
  OTHER("8")
}
