/*
 * Exercises the app's web screens under Robolectric: a plain WebViewFragment and the inbox section
 * screen, both added to one FragmentActivity, and ExternalActivity built on its own. Loads are
 * checked through the shadow WebView's last loaded URL and headers. The page bridge registered
 * under PlannerWebView.JS_INTERFACE is called directly. A Proxy stands in for the main screen and
 * records each call it gets, so a test can check what the bridge handed over and in what order.
 */
package net.wellavik.launcher.presentation.screens.webview

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.lang.reflect.Proxy
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.planner.features.inbox.presentation.fragments.inboxhome.InboxHomeFragment
import net.wellavik.planner.ui.activities.external.ExternalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebScreensTest {

    /**
     * One activity per test instance hosts every fragment that test shows.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val page = "https://www.app-domain.example/ideas/"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(fragment: Fragment) {
        // commitNow attaches the fragment synchronously, so its WebView exists when show returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    /** A main screen that records the calls it gets. */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Records each call as its name and arguments. Primitive returns get false or 0 because a
     * Proxy handler that returns null for a primitive return type throws NullPointerException.
     */
    private val mainScreen = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewScreen::class.java)) { _, method, args ->
        calls += method.name to args.orEmpty().toList()
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            else -> null
        }
    } as WebViewScreen

    @Test
    fun aWebScreenLoadsItsUrlWithTheConnectionTypeAndReloads() {
        val screen = WebViewFragment.newInstance(page, 0, 0, 800, 2f, 2)
        show(screen)
        val webView = shadowOf(screen.getWebView())
        assertEquals(page, webView.lastLoadedUrl)
        // The first load sends the connection type header.
        assertTrue(ConnectionAware.CONNECTION_TYPE_HEADER in webView.lastAdditionalHttpHeaders)

        // A load through the view model reaches the same WebView and is remembered as the loaded
        // URL.
        screen.getWebViewModel().loadUrl("$page?q=1")
        assertEquals("$page?q=1", webView.lastLoadedUrl)
        assertEquals("$page?q=1", screen.getWebViewModel().getLoadedUrl())

        screen.reload()
        assertEquals(1, webView.reloadInvocations)

        // The location goes to the app's own pages only
        val granted = mutableMapOf<String, Boolean>()
        for (origin in listOf("https://www.app-domain.example", "https://app-domain.example", "https://other.example", "https://notapp-domain.example")) {
            webView.webChromeClient.onGeolocationPermissionsShowPrompt(origin) { o, allow, _ -> granted[o] = allow }
        }
        // mutableMapOf keeps insertion order, so the values line up with the origins above.
        assertEquals(listOf(true, true, false, false), granted.values.toList())
    }

    @Test
    fun aUrlGivenBeforeTheScreenIsShownLoadsWhenItIs() {
        val inbox = InboxHomeFragment.newInstance(null, null, {}, {}, {})
        // The tab is chosen before the fragment is attached, and its URL loads once the fragment
        // is shown.
        inbox.selectTab(2)
        show(inbox)
        assertEquals("https://www.app-domain.example/inbox/?tab=2", shadowOf(inbox.getWebView()).lastLoadedUrl)
    }

    @Test
    fun thePageBridgeHandsItsCallsToTheMainScreenAndTheScreenAnswersThroughIt() {
        val screen = WebViewFragment.newInstance(page, 0, 0, 800, 2f, 0, listener = mainScreen)
        show(screen)
        val webView = screen.getWebView()!!
        val bridge = shadowOf(webView).getJavascriptInterface(PlannerWebView.JS_INTERFACE) as JsInterfaceManager

        bridge.showNotification("reduced", "3 messages", 1)
        bridge.loadWebPage("LINKING", "https://www.app-domain.example/forum/", "{\"x-a\":\"1\"}", true)
        bridge.loadJavascriptPage("SHOW_FLOATING_BUTTON", "https://img/fab.png", "fab", true)
        // Bridge calls reach the main screen only after the main looper runs, so none are recorded
        // yet.
        assertTrue(calls.isEmpty())
        idle()
        assertEquals("showNotification" to listOf("reduced", "3 messages", 1), calls[0])
        assertEquals(listOf("loadWebPage", "loadJavascriptPage"), calls.drop(1).map { it.first })
        // loadWebPage passes the bridge itself as its last argument, so the main screen can answer
        // through it.
        assertSame(bridge, calls[1].second.last())
        // loadJavascriptPage leaves its image URL and its data on the bridge.
        assertEquals("https://img/fab.png", bridge.getStringImageUrl())
        assertEquals("fab", bridge.getData())

        // The main screen answers the LINKING action through the bridge
        bridge.openLinking("LINKING", "https://www.app-domain.example/forum/", "{\"x-a\":\"1\"}")
        idle()
        // openLinking loads the URL in this WebView with the headers parsed from the JSON text.
        assertEquals("https://www.app-domain.example/forum/", shadowOf(webView).lastLoadedUrl)
        assertEquals(mapOf("x-a" to "1"), shadowOf(webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun aSectionScreenHandsThePageLinksToTheMainScreen() {
        val opened = mutableListOf<String>()
        val inbox = InboxHomeFragment.newInstance(null, null, {}, { opened += it }, {})
        show(inbox)
        val webView = inbox.getWebView()!!
        val link = "https://www.app-domain.example/vendors/photographers"
        // The client takes the link over, returning true, and passes it to the fourth argument of
        // newInstance.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        assertEquals(listOf(link), opened)
    }

    @Test
    fun externalActivityLoadsTheUrlOfItsExtra() {
        // The URL is read from the extra under the key ExternalActivity$Url; the WebView is the
        // first child of the content view.
        val intent = Intent().putExtra("ExternalActivity\$Url", "https://other.example/page")
        val external = Robolectric.buildActivity(ExternalActivity::class.java, intent).setup().get()
        val webView = external.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://other.example/page", shadowOf(webView).lastLoadedUrl)
    }
}
