/*
 * Holds the login page content group and builds ga_trackEventAll scripts for the login layer and
 * its Facebook and Google options, each with an optional source prefix.
 */
package net.wellavik.launcher.tracking.utils

object LoginTracking {
    val contentGroups: Map<String, String> = mapOf("contentGroup1" to "/mobile_app/users-login.php")

    /**
     * A non-empty from gets an underscore appended: from "home" gives s-home_login_layer+native,
     * while null or empty gives s-login_layer+native.
     */
    fun buildLoginLayerScript(from: String?): String =
        "ga_trackEventAll('LoginTracking', 'a-run', 'd-mobile_app+s-${if (from.isNullOrEmpty()) "" else "${from}_"}login_layer+native', 0, 1);"

    fun buildLoginFacebookScript(from: String?): String =
        "ga_trackEventAll('LoginTracking', 'a-run', 'd-mobile_app+s-${if (from.isNullOrEmpty()) "" else "${from}_"}login_layer_facebook+native', 0, 1);"

    fun buildLoginGoogleScript(from: String?): String =
        "ga_trackEventAll('LoginTracking', 'a-run', 'd-mobile_app+s-${if (from.isNullOrEmpty()) "" else "${from}_"}login_layer_google+native', 0, 1);"
}
