/*
 * Runs MainActivity end to end under Robolectric against the backend that withBackend starts,
 * always launching it through launchMain. Tabs are switched with select, which idles the main
 * looper. What a tab shows is read through shownPage and shownUrl, and started activities through
 * the activity's shadow. Tests reach the screen through its shared view model, the JavaScript
 * bridge named "Android" on shown pages and DeepLinkActivity. They then check tabs, shown URLs,
 * started intents and tracking scripts.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.TimeUnit
import net.wellavik.data.base.TrackingInfo
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.customviews.login.LoginDialog
import net.wellavik.launcher.presentation.customviews.login.LoginWebView
import net.wellavik.launcher.presentation.screens.deeplink.DeepLinkActivity
import net.wellavik.launcher.presentation.screens.providers.hub.ProvidersHubFragment
import net.wellavik.launcher.presentation.screens.webview.javascriptinterface.classes.JsBindingTarget
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.planner.multi.checklist.presentation.fragments.taskdetail.TaskDetailFragment
import net.wellavik.planner.ui.activities.external.ExternalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The main screen's jobs from the app's start: tabs, deep links, link routing and login. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachTabListShowsItsTitlesAndEachTabOpensItsContent() = withBackend {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Each pass writes one flag set, launches a fresh main screen and compares its tab titles
        // with those of MainTabsUseCase's list; the flag string is the assertion message, so a
        // failure names its set.
        for (flags in listOf("", "isCompactTabsEnabled", "isPlanningTabEnabled", "isPlanningTabEnabled,isVendorsTypedTabEnabled",
            "isPlanningTabEnabled,isHomeTypedTabEnabled", "isPlanningTabEnabled,isHomeTypedTabEnabled,isVendorsTypedTabEnabled")) {
            // The regional typed vendors flag is written false for the empty set and true for the
            // others, so every pass sets it explicitly.
            val editor = prefs.edit().putBoolean("FeatureFlags\$isRegionalVendorsTypedTabEnabled", flags.isNotEmpty())
            // Splitting the empty string gives one empty name, which the filter drops.
            flags.split(",").filter { it.isNotEmpty() }.forEach { editor.putBoolean("FeatureFlags\$$it", true) }
            editor.commit()
            val tabs = launchMain(launcher).get().tabs
            assertEquals(flags, MainTabsUseCase.getMainTabs().map { app.getString(it.title) }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
            // Clears every preference but keeps App$Domain, which withBackend set to reach the
            // backend. The value is read before the commit, and an editor applies its clear before
            // its puts whatever their order.
            prefs.edit().clear().putString("App\$Domain", prefs.getString("App\$Domain", null)).commit()
        }
        // The default list: page, typed vendors, page, page, menu
        val activity = launchMain(launcher).get()
        // Tab 1 is the typed vendors tab, shown as a ProvidersHubFragment; waitFor allows up to
        // ten seconds for its list to fill from the backend.
        activity.select(1)
        val directory = activity.supportFragmentManager.fragments.single { it.isVisible } as ProvidersHubFragment
        assertTrue(waitFor { directory.requireView().findViewById<RecyclerView>(R.id.rvVendors).adapter!!.itemCount > 2 })
        activity.select(3)
        assertEquals(tabUrl(3), activity.shownUrl())
        // Reselecting the tab leaves a screen pushed on it for its root
        activity.getMainView().openTask("5", false)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.fragments.any { it is TaskDetailFragment && it.isVisible })
        activity.select(3)
        assertFalse(activity.supportFragmentManager.fragments.any { it is TaskDetailFragment && it.isVisible })
        assertEquals(tabUrl(3), activity.shownUrl())
        // Tab 4 is the menu tab: selecting it opens the more menu rather than a page.
        activity.select(4)
        assertTrue(activity.getMainView().getMoreMenu().isOpen())
    }

    @Test
    fun deepLinkOpensInItsTabOnceAndItsCampaignReachesTheNextPageView() = withBackend { port ->
        val tracking = KoinContextHandler.get().get<TrackingHelper>()
        // The page view whose tracking script is built twice below in each referrer case.
        val view = TrackingInfo("Topic", null, "/forum/topic-1", "forum", null, null)
        // One pass without a referrer extra and one with an app referrer, each through a fresh
        // DeepLinkActivity and main screen.
        for (referrer in listOf(null, Uri.parse("android-app://com.example.campaign"))) {
            val url = "https://www.app-local.test:$port/forum/topic-1"
            val link = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { referrer?.let { putExtra(Intent.EXTRA_REFERRER, it) } }
            // DeepLinkActivity starts the main screen; the intent it started is taken from its
            // shadow and launched with launchMain.
            val forwarded = shadowOf(Robolectric.buildActivity(DeepLinkActivity::class.java, link).setup().get()).nextStartedActivity
            val main = launchMain(forwarded)
            assertEquals(3, main.get().tabs.selectedTabPosition)
            assertEquals(url, main.get().shownUrl())
            main.get().select(0)
            // Pausing and resuming after the switch must not reopen the deep link, so tab 0 stays
            // selected.
            main.pause().resume()
            ShadowLooper.idleMainLooper()
            assertEquals(0, main.get().tabs.selectedTabPosition)
            // The first script for the page is expected to carry the referrer as a campaign when
            // one was passed. The second script, built for the same view, carries only the plain
            // call, so the campaign is used once.
            val script = if (referrer == null) "trackPTrafico(\"forum\");" else "appTrackPTrafico('forum', 'android-app://com.example.campaign');"
            assertTrue(tracking.buildTrackingScript(view).contains(script))
            assertTrue(tracking.buildTrackingScript(view).contains("trackPTrafico(\"forum\");"))
        }
    }

    @Test
    fun linksGoWhereTheirKindSays() = withBackend { port ->
        val activity = launchMain(launcher).get()
        // Each nextStartedActivity call takes the next started intent from the shadow, or null
        // when none is left.
        val started = shadowOf(activity)
        activity.openLink("https://www.app-local.test:$port/forum/topic-2")
        ShadowLooper.idleMainLooper()
        // openLink routes a forum link on the backend's web host to tab 3.
        assertEquals(3, activity.tabs.selectedTabPosition)
        assertEquals("https://www.app-local.test:$port/forum/topic-2", activity.shownUrl())
        activity.openUrl("https://www.app-local.test:$port/home/day", 0)
        ShadowLooper.idleMainLooper()
        assertEquals(0, activity.tabs.selectedTabPosition)
        assertEquals("https://www.app-local.test:$port/home/day", activity.shownUrl())
        assertNull(started.nextStartedActivity)
        // A link to another host goes to ExternalActivity, with the URL under the
        // ExternalActivity$Url extra.
        activity.openLink("https://elsewhere.example/page")
        started.nextStartedActivity.let {
            assertEquals(ExternalActivity::class.java.name, it.component!!.className)
            assertEquals("https://elsewhere.example/page", it.getStringExtra("ExternalActivity\$Url"))
        }
        activity.openLink("https://play.google.com/store/apps/details?id=x")
        // A store link is started for result with request code 102 and keeps the store host as its
        // data.
        assertEquals(102, started.nextStartedActivityForResult.requestCode)
        assertEquals("play.google.com", started.nextStartedActivity.data!!.host)
        // Registering a launcher activity for that package lets the custom-scheme link resolve to
        // it, and the link is expected to start that component.
        val guests = ComponentName("net.wellavik.android.wedshoots", "net.wellavik.android.wedshoots.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(guests)
            addIntentFilterForActivity(guests, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        activity.openLink("wedshoots://album")
        assertEquals(guests, started.nextStartedActivity.component)
        activity.openLink("")
        activity.openLink("http://[bad/page")
        // An empty and a malformed link start nothing and leave the shown page as it was.
        ShadowLooper.idleMainLooper()
        assertNull(started.nextStartedActivity)
        assertEquals("https://www.app-local.test:$port/home/day", activity.shownUrl())
    }

    @Test
    fun aTabsOwnPageRoutesItsLinksAndBridgeCallsAlsoAfterARecreation() = withBackend {
        // One controller serves both passes; the second runs after recreate(), so the page's
        // client and bridge are checked on the recreated activity too.
        val controller = launchMain(launcher)
        for (recreate in listOf(false, true)) {
            if (recreate) controller.recreate()
            val activity = controller.get()
            activity.select(3)
            val page = activity.shownPage()!!
            val started = shadowOf(activity)
            // The tab page's client is expected to take a foreign link itself, returning true, and
            // send it to ExternalActivity.
            assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://elsewhere.example/a"))
            assertEquals("https://elsewhere.example/a", started.nextStartedActivity.getStringExtra("ExternalActivity\$Url"))
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://play.google.com/store/apps/details?id=x")
            assertEquals(102, started.nextStartedActivityForResult.requestCode)
            // The bridge is the JsInterfaceManager registered on the page under "Android";
            // selectTab moves the tab bar once the looper is idled.
            val bridge = shadowOf(page).getJavascriptInterface("Android") as JsInterfaceManager
            bridge.selectTab(0)
            ShadowLooper.idleMainLooper()
            assertEquals(0, activity.tabs.selectedTabPosition)
        }
        // The home page's message, no survey being due: the review is asked in the store
        val activity = controller.get()
        (shadowOf(activity.shownPage()!!).getJavascriptInterface("Android") as JsInterfaceManager).showMessage(tabUrl(0))
        ShadowLooper.idleMainLooper()
        assertEquals("market", shadowOf(activity).nextStartedActivity.data!!.scheme)
    }

    @Test
    fun aTabChangeTurnsOnTheShownPagesPullToRefreshAndLeavesTheOtherTabs() = withBackend {
        val activity = launchMain(launcher).get()
        val first = activity.shownPage()!!
        activity.select(3)
        activity.getMainView().openTask("5", false)
        ShadowLooper.idleMainLooper()
        val task = activity.shownPage()!!
        activity.select(0)
        // The switch comes a second after each change
        Thread.sleep(700)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Only the page of the selected tab has pull-to-refresh on, while the task page on tab 3
        // has it off. Enabling it on the home page is not expected to reload that page.
        assertTrue((first.parent as SwipeRefreshLayout).isEnabled)
        assertFalse((task.parent as SwipeRefreshLayout).isEnabled)
        assertEquals(0, shadowOf(first).reloadInvocations)
        activity.select(3)
        assertTrue(task.isShown)
    }

    @Test
    fun anActionNeedingLoginRunsAfterThePageReportsTheSession() = withBackend {
        // The session starts logged out, so opening a tool URL must ask for a login.
        UserSession.setLoginStatus("false", false)
        val activity = launchMain(launcher).get()
        // A page being ready doesn't make the user logged in
        activity.shownPage()!!.let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
        assertFalse(activity.viewModel.isLoggedIn)
        // Broadcasts sent so far are counted, so only those sent after the login are compared.
        val broadcasts = shadowOf(app).broadcastIntents.size
        val url = "${EnvironmentUrls.webBaseUrl}/tools/Checklist"
        // Posting the tool URL as an open-URL event shows the login dialog, since the user isn't
        // logged in.
        activity.sharedViewModel.getOpenUrlEvent().value = Event(url)
        val dialog = ShadowDialog.getLatestDialog() as LoginDialog
        val page = dialog.requireViewById<RelativeLayout>(R.id.container).getChildAt(0) as LoginWebView
        (shadowOf(page).getJavascriptInterface(LoginWebView.JS_INTERFACE) as JsBindingTarget).onVerificaComSessionResult("true")
        ShadowLooper.idleMainLooper()
        // (the session itself may yet be overwritten by a menu load still under way from the start)
        assertFalse(dialog.isShowing)
        // Once the dialog's page reports a "true" session, the held URL is opened and the
        // login-state event becomes true.
        assertEquals(url, activity.shownUrl())
        assertEquals(true, activity.sharedViewModel.getLoginStateChanged().value)
        // The login also sends one broadcast to each countdown widget provider, small first and
        // then medium.
        assertEquals(listOf("SmallCountdownWidgetProvider", "MediumCountdownWidgetProvider"),
            shadowOf(app).broadcastIntents.drop(broadcasts).map { it.component!!.shortClassName.substringAfterLast('.') })
    }
}
