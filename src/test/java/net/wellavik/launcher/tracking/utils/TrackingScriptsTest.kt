/*
 * Checks the JavaScript calls that LoginTracking and SignUpTracking build. Each is a
 * ga_trackEventAll call whose label joins d-mobile_app, an s- section and native with plus signs.
 * A non-empty origin is put in front of the section, followed by an underscore.
 */
package net.wellavik.launcher.tracking.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class TrackingScriptsTest {

    @Test
    fun loginScriptsNameTheOriginWhenThereIsOne() {
        assertEquals(
            "ga_trackEventAll('LoginTracking', 'a-run', 'd-mobile_app+s-login_layer+native', 0, 1);",
            LoginTracking.buildLoginLayerScript(null)
        )
        // The origin home goes first, giving s-home_login_layer_google.
        assertEquals(
            "ga_trackEventAll('LoginTracking', 'a-run', 'd-mobile_app+s-home_login_layer_google+native', 0, 1);",
            LoginTracking.buildLoginGoogleScript("home")
        )
        // An empty origin counts the same as null, so the section starts at login_layer_facebook
        // with no leading underscore.
        assertEquals(
            "ga_trackEventAll('LoginTracking', 'a-run', 'd-mobile_app+s-login_layer_facebook+native', 0, 1);",
            LoginTracking.buildLoginFacebookScript("")
        )
    }

    @Test
    fun signUpScriptsNameTheOriginWhenThereIsOne() {
        assertEquals(
            "ga_trackEventAll('SignUpTracking', 'a-run', 'd-mobile_app+s-form+native', 0, 1);",
            SignUpTracking.buildSignUpFormScript(null)
        )
        assertEquals(
            "ga_trackEventAll('SignUpTracking', 'a-run', 'd-mobile_app+s-tools_login_layer_facebook+native', 0, 1);",
            SignUpTracking.buildSignUpFacebookScript("tools")
        )
    }
}
