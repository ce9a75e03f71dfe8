/*
 * Tests the dialog that LoginDialogManager.show opens, through its LoginWebView, the JavaScript
 * interface bound on it, and its toolbar. setUp shows the dialog with login, close and cancel
 * callbacks that only count calls. It then takes the web view from the first child of the
 * container, and the JsBindingTarget registered under LoginWebView.JS_INTERFACE. Tests feed page
 * and client callbacks through Robolectric shadows and check the counters, the toolbar and whether
 * the manager still shows.
 */
package net.wellavik.launcher.presentation.customviews.login

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.wellavik.launcher.R
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.webview.javascriptinterface.classes.JsBindingTarget
import net.wellavik.planner.ui.views.loading.CorporateLoadingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginDialogTest {

    private var logins = 0
    private var closes = 0
    private var cancels = 0
    private lateinit var manager: LoginDialogManager
    private lateinit var dialog: LoginDialog
    private lateinit var webView: LoginWebView
    private lateinit var page: JsBindingTarget

    @Before
    fun setUp() {
        // The theme is set before setup() builds the activity's views, since AppCompat widgets
        // need an AppCompat theme.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }
            .setup().get()
        manager = LoginDialogManager(activity)
        manager.show({ logins++ }, { closes++ }, { cancels++ }, true)
        dialog = ShadowDialog.getLatestDialog() as LoginDialog
        webView = dialog.requireViewById<RelativeLayout>(R.id.container).getChildAt(0) as LoginWebView
        page = shadowOf(webView).getJavascriptInterface(LoginWebView.JS_INTERFACE) as JsBindingTarget
    }

    /**
     * A getter, so each use looks the toolbar up in the dialog of the running test.
     */
    private val toolbar get() = dialog.requireViewById<Toolbar>(R.id.toolbar)

    /**
     * Both a down and an up are sent, because a dialog acts on back only for the up of a down it
     * tracked. Idling the main looper then runs any work the back posted.
     */
    private fun pressBack() {
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theDialogOpensTheLoginPage() {
        assertTrue(manager.isShowing())
        assertEquals(EnvironmentUrls.loginUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun onlyASessionResultOfTrueReportsTheLoginOnceUntilTheFlagIsReset() {
        // "false", an empty string and null must each be ignored.
        listOf("false", "", null).forEach { page.onVerificaComSessionResult(it) }
        assertEquals(0, logins)
        page.onVerificaComSessionResult("true")
        // The second "true" is not reported, since the first sets userHasLoggedInformed; clearing
        // that flag lets the next "true" count again.
        page.onVerificaComSessionResult("true")
        assertEquals(1, logins)
        webView.userHasLoggedInformed = false
        page.onVerificaComSessionResult("true")
        assertEquals(2, logins)
    }

    @Test
    fun aTrackCallHandsOnItsDecodedJsonAndNullDataIsSkipped() {
        val tracked = mutableListOf<String>()
        webView.onTrackNative = { tracked.add(it) }
        // The data argument is expected to reach onTrackNative decoded into the JSON text asserted
        // below, while a call with null data adds nothing.
        page.trackNative("event", "eyJhIjoxfQ==")
        page.trackNative("event", null)
        assertEquals(listOf("{\"a\":1}"), tracked)
    }

    @Test
    fun theCloseItemCallsTheCloseListenerAndCancels() {
        assertTrue(toolbar.menu.performIdentifierAction(R.id.close, 0))
        // Idling runs the posted close handling, after which both the close and cancel callbacks
        // have run once and the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, closes)
        assertEquals(1, cancels)
        assertFalse(manager.isShowing())
    }

    @Test
    fun pageTitlesAreShownButNotPlaceholdersTheAppDomainOrABlankPage() {
        val chrome = shadowOf(webView).webChromeClient
        chrome.onReceivedTitle(webView, "Entrar")
        // A placeholder, a login URL on the app's web domain, about:blank and null must each leave
        // the title as "Entrar".
        listOf("#TITLE#", "https://www.${EnvironmentUrls.domain}/users-login.php", "about:blank", null)
            .forEach { chrome.onReceivedTitle(webView, it) }
        assertEquals("Entrar", toolbar.title)
    }

    @Test
    fun backGoesBackInThePageAndWithoutHistoryCancels() {
        // Two history entries let the web view go back, and finishing a page is expected to show
        // the toolbar's navigation icon.
        shadowOf(webView).pushEntryToHistory(EnvironmentUrls.loginUrl)
        shadowOf(webView).pushEntryToHistory("${EnvironmentUrls.webBaseUrl}/users-signup.php")
        shadowOf(webView).webViewClient.onPageFinished(webView, "${EnvironmentUrls.webBaseUrl}/users-signup.php")
        assertNotNull(toolbar.navigationIcon)

        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(manager.isShowing())

        // After the first goBack no earlier entry is expected to remain, so this back cancels the
        // dialog instead.
        pressBack()
        assertEquals(1, cancels)
        assertFalse(manager.isShowing())
    }

    @Test
    fun theLoadingOverlayShowsWhileAPageLoads() {
        val client = shadowOf(webView).webViewClient
        val container = dialog.requireViewById<RelativeLayout>(R.id.container)
        client.onPageStarted(webView, EnvironmentUrls.loginUrl, null)
        val overlay = container.getChildAt(1) as CorporateLoadingView
        assertEquals(View.VISIBLE, overlay.visibility)
        client.onPageFinished(webView, EnvironmentUrls.loginUrl)
        assertEquals(View.GONE, overlay.visibility)
        // A second page start shows the same overlay again rather than adding another one, so the
        // container keeps two children.
        client.onPageStarted(webView, EnvironmentUrls.loginUrl, null)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(2, container.childCount)
    }
}
