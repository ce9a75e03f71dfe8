/*
 * Holds the single content group mapping for the password recovery page.
 */
package net.wellavik.launcher.tracking.utils

object PasswordRecoveryTracking {
    val contentGroups: Map<String, String> = mapOf("contentGroup1" to "/mobile_app/users-recover-password.php")
}
