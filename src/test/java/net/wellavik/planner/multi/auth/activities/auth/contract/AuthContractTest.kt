/*
 * Tests AuthContract in both directions. createIntent packs the gateway flag and data into an
 * intent for this package, and parseResult reads an AuthSession back out of a result intent. The
 * session is sent through a Parcel first, so parsing is checked on a copy rebuilt from bytes. A
 * cancelled result, an intent without the session extra and a null intent all give null.
 */
package net.wellavik.planner.multi.auth.activities.auth.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcel
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieManager
import net.wellavik.planner.multi.auth.activities.auth.model.AuthSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthContractTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val contract = AuthContract()

    @Test
    fun theIntentCarriesTheGatewayData() {
        // The data must be Serializable, since it is read back with getSerializableExtra and
        // compared with equals.
        val data = AuthJsGatewayData(AuthJsGatewayData.Response("done", "https://www.app-domain.example/tools", null))

        val intent = contract.createIntent(context, Pair(true, data))

        assertEquals(AuthContract.ACTION_AUTHENTICATE, intent.action)
        // Setting the package keeps the action from being delivered outside this app.
        assertEquals(context.packageName, intent.getPackage())
        assertEquals(true, intent.getBooleanExtra(AuthContract.EXTRA_GATEWAY_SUCCESS, false))
        assertEquals(data, intent.getSerializableExtra(AuthContract.EXTRA_GATEWAY_DATA))
    }

    @Test
    fun theResultIsParsedIntoTheSession() {
        // Each cookie value is distinct so it can be matched to its getter below. refreshToken is
        // null to show that a null survives the parcel.
        val session = AuthSession(CookieManager("uc", "session", "42", "hash"), "token", null)
        // The result travels parcelled, as between activities
        val parcel = Parcel.obtain()
        Intent().putExtra(AuthContract.EXTRA_SESSION, session).writeToParcel(parcel, 0)
        // The read position must go back to the start before the bytes just written can be read.
        parcel.setDataPosition(0)
        val result = Intent.CREATOR.createFromParcel(parcel)

        val parsed = contract.parseResult(Activity.RESULT_OK, result)!!

        assertEquals("token", parsed.token)
        assertNull(parsed.refreshToken)
        // The second and third CookieManager arguments come back as sessionCookie and userCookie.
        assertEquals("session", parsed.cookieManager?.sessionCookie)
        assertEquals("42", parsed.cookieManager?.userCookie)
    }

    @Test
    fun aCancelledOrEmptySignInGivesNoSession() {
        val session = AuthSession(null, "token", null)
        // Even with a session attached, a result code other than OK gives null.
        assertNull(contract.parseResult(Activity.RESULT_CANCELED, Intent().putExtra(AuthContract.EXTRA_SESSION, session)))
        assertNull(contract.parseResult(Activity.RESULT_OK, Intent()))
        assertNull(contract.parseResult(Activity.RESULT_OK, null))
    }
}
