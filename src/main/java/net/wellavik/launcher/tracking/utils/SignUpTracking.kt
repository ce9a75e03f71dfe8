/*
 * Holds the sign-up page content group and builds ga_trackEventAll scripts for Facebook, Google
 * and form sign-up, each under the SignUpTracking category.
 */
package net.wellavik.launcher.tracking.utils

object SignUpTracking {
    val contentGroups: Map<String, String> = mapOf("contentGroup1" to "/mobile_app/users-signup.php")

    fun buildSignUpFacebookScript(from: String?): String =
        "ga_trackEventAll('SignUpTracking', 'a-run', 'd-mobile_app+s-${if (from.isNullOrEmpty()) "" else "${from}_"}login_layer_facebook+native', 0, 1);"

    fun buildSignUpGoogleScript(from: String?): String =
        "ga_trackEventAll('SignUpTracking', 'a-run', 'd-mobile_app+s-${if (from.isNullOrEmpty()) "" else "${from}_"}login_layer_google+native', 0, 1);"

    /**
     * The same prefix rule applies as above: from "home" yields s-home_form+native, and null or
     * empty yields s-form+native.
     */
    fun buildSignUpFormScript(from: String?): String =
        "ga_trackEventAll('SignUpTracking', 'a-run', 'd-mobile_app+s-${if (from.isNullOrEmpty()) "" else "${from}_"}form+native', 0, 1);"
}
