package net.wellavik.launcher.presentation.screens.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import java.io.File
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.libs.lib_pusher.AppPusher
import net.wellavik.notifications.InAppNotification
import net.wellavik.planner.ui.fragments.linkslayer.LinksLayerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import standin.pusher.PusherServer

/** The main screen's services, each from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainScreenServicesTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun View.texts(): List<String> = (this as? TextView)?.let { listOf(it.text.toString()) }
        ?: (0 until ((this as? ViewGroup)?.childCount ?: 0)).flatMap { (this as ViewGroup).getChildAt(it).texts() }

    @Test
    fun aCallRefusingTheSessionIsReportedAndLogsTheUserOut() = withBackend {
        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID=expired-session")
        UserSession.setLoginStatus("true", false)
        launchMain(launcher)
        assertTrue(waitFor { CookieStore.getCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID").isNullOrEmpty() })
        val reports = FirebaseApp.getInstance().applicationContext.filesDir
        assertTrue(waitFor {
            reports.walkTopDown().filter { it.isFile && it.name.startsWith("event") }.map(File::readText)
                .any { it.contains("app_users/menu") && it.contains("Session cookie invalid") }
        })
    }

    @Test
    fun theNotificationBarAndAJsonSnackBarShowTheirMessages() = withBackend {
        val activity = launchMain(launcher).get()
        activity.sharedViewModel.getNotificationBarData().value = Triple("Your partner joined", "open", "linkAccounts")
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.getSnackBarContainer().visibility)
        assertTrue(activity.getSnackBarContainer().texts().contains("Your partner joined"))
        KoinContextHandler.get().get<SharedEvents>().getSnackBar().value = Event("""{"message":"Task saved","type":"success","origin":"checklist"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(activity.getRootLayout().texts().contains("Task saved"))
    }

    @Test
    fun chatAndLeadEventsFromThePusherGiveTheirNotificationAndBadges() = withBackend { port ->
        // As the start does: the pusher stand-in passes the rest on to the backend's, so the app's
        // pusher URL reaches it, and the app's own domain holds the tabs' pages
        val pusher = PusherServer(port)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("App\$Domain", "app-domain.example:${pusher.start()}").commit()
        try {
            val activity = launchMain(launcher).get()
            // The main view's subscription to a channel, as its caller asks for it; the pusher confirms it
            val subscribed = KoinContextHandler.get().get<AppPusher>().getMessages()
                .filter { it.optString("event") == "pusher_internal:subscription_succeeded" && it.optString("channel") == "user-42" }.test()
            activity.getMainView().showError("user-42")
            waitFor { subscribed.valueCount() > 0 }
            pusher.trigger("user-42", "chat", """{"title":"<b>Hola</b>","delay":0,"message":"2"}""")
            assertTrue(waitFor { activity.getBubblePusher().text.toString() == "Hola" })
            assertEquals("2", activity.getBadgePusher().text.toString())
            assertEquals(View.VISIBLE, activity.getBadgePusher().visibility)

            fun lead(count: Int, url: String?) = pusher.trigger("user-42", "lead",
                """{"count":$count,"ownerId":"7","title":"New request","message":"You have a message","url":"$url","type":"newLead"}""")
            fun notifications() = (0 until activity.getRootLayout().childCount).map { activity.getRootLayout().getChildAt(it) }.filterIsInstance<InAppNotification>()
            val menu = activity.getMainView().getMoreMenu().getMenuData()
            lead(4, "https://www.app-domain.example/inbox")
            assertTrue(waitFor { notifications().isNotEmpty() })
            assertTrue(notifications()[0].texts().containsAll(listOf("New request", "You have a message")))
            assertEquals(4, menu.userMenu!!.numMessages)
            // A lead about the page on screen updates the count without a notification
            notifications().forEach(activity.getRootLayout()::removeView)
            lead(5, activity.shownUrl())
            assertTrue(waitFor { menu.userMenu!!.numMessages == 5 })
            assertTrue(notifications().isEmpty())
        } finally {
            pusher.shutdown()
        }
    }

    @Test
    fun backLeavesAPushedScreenThenTheApp() = withBackend {
        val activity = launchMain(launcher).get()
        activity.getMainView().openBroadSearch("photographer")
        ShadowLooper.idleMainLooper()
        assertNull(activity.shownUrl())
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        assertEquals(tabUrl(0), activity.shownUrl())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theSelectedTabSurvivesARecreation() = withBackend {
        val controller = launchMain(launcher)
        controller.get().select(3)
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(3, controller.get().tabs.selectedTabPosition)
    }

    @Test
    fun aConnectionBackAfterBeingOfflineReloadsTheWebScreens() = withBackend {
        val activity = launchMain(launcher).get()
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val online = manager.activeNetworkInfo
        val offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        val page = activity.getMainView().getCurrentWebViewScreen()!!.getWebView()!!
        val url = shadowOf(page).lastLoadedUrl
        val before = shadowOf(page).lastAdditionalHttpHeaders
        val loads = mutableListOf<Any?>()
        for ((info, lost) in listOf(offline to true, online to false)) {
            connectivity.setActiveNetworkInfo(info)
            connectivity.networkCallbacks.forEach { if (lost) it.onLost(manager.activeNetwork!!) else it.onAvailable(manager.activeNetwork!!) }
            ShadowLooper.idleMainLooper()
            loads.add(shadowOf(page).lastAdditionalHttpHeaders)
        }
        // Each load hands the web view a new header map: none while offline, one when back
        assertTrue(loads[0] === before && loads[1] !== before)
        assertEquals(url, shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun theLinksLayerAfterASignUpListsItsLinksAndATapOpensOne() = withBackend {
        val signedUp = Intent(launcher).putExtra("ONBOARDING_EVENT_REGISTER_SUCCESS", true).putExtra("ONBOARDING_EVENT_REGISTER_USER_NAME", "Ana")
        val activity = launchMain(signedUp).get()
        val layer = activity.supportFragmentManager.findFragmentByTag(LinksLayerDialog::class.java.simpleName) as LinksLayerDialog
        assertTrue(layer.requireView().requireViewById<TextView>(R.id.layerTitle).text.contains("Ana"))
        layer.requireView().requireViewById<RecyclerView>(R.id.linksList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(EnvironmentUrls.webBaseUrl + app.getString(R.string.links_layer_path_website_action), activity.shownUrl())
    }

    @Test
    fun aPagesFileInputGetsTheImagePickedFromTheGallery() = withBackend {
        val activity = launchMain(launcher).get()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val uploads = mutableListOf<List<Uri>?>()
        val page = activity.getMainView().getCurrentWebViewScreen()!!.getWebView()!!
        assertTrue(shadowOf(page).webChromeClient.onShowFileChooser(page, { uploads.add(it?.toList()) }, null))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 100, pick.intent.action to pick.requestCode)
        val image = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(listOf(image)), uploads)
    }
}
