/*
 * Launches the main screen with Robolectric and checks, one test per service, how it handles an
 * expired session, snack bars and notifications, pusher chat and lead events, downloads, the
 * contacts importer, the review survey, the profile entry, back presses, recreation, inbox badges,
 * reconnection, the links layer after sign-up and file uploads. Every test runs inside withBackend
 * and starts the activity through launchMain, then drives it through its views, objects taken from
 * Koin, or Robolectric shadows. Most steps idle the main looper before asserting so that queued
 * main-thread work has run. Results that arrive later are asserted through the Boolean that
 * waitFor returns.
 */
package net.wellavik.launcher.presentation.screens.main

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import java.io.File
import net.wellavik.launcher.R
import net.wellavik.launcher.awaitStartRemoteConfigDefaults
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.libraries.lib_events.interfaces.Events
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.libraries.lib_session.usecases.addnewsession.AddNewSessionUseCase
import net.wellavik.libs.lib_pusher.AppPusher
import net.wellavik.notifications.InAppNotification
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.ui.fragments.linkslayer.LinksLayerDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import standin.pusher.PusherServer

/** The main screen's services, each from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainScreenServicesTest {

    /**
     * The Robolectric application, used for system services, shared preferences, string resources
     * and the started-activity queue that several tests drain.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Collects the text of every TextView in a view tree, depth first and in child order. A
     * TextView gives its own text, a ViewGroup gives the joined lists of its children, and any
     * other view gives an empty list because its child count is taken as 0. For example, a layout
     * holding TextView "a" and a frame with TextView "b" gives ["a", "b"], which the tests then
     * search with contains.
     */
    private fun View.texts(): List<String> = (this as? TextView)?.let { listOf(it.text.toString()) }
        ?: (0 until ((this as? ViewGroup)?.childCount ?: 0)).flatMap { (this as ViewGroup).getChildAt(it).texts() }

    /**
     * Starts logged in with an expired PHPSESSID cookie and expects two results of the refusal.
     * The session cookie read through CookieStore must become null or empty, and an error report
     * naming the app_users/menu path and "Session cookie invalid" must be written to a file whose
     * name starts with "event".
     */
    @Test
    fun aCallRefusingTheSessionIsReportedAndLogsTheUserOut() = withBackend {
        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID=expired-session")
        UserSession.setLoginStatus("true", false)
        launchMain(launcher)
        assertTrue(waitFor { CookieStore.getCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID").isNullOrEmpty() })
        // Every file below FirebaseApp's files directory is walked and read again on each check,
        // so a report in any subfolder is found once it has been written.
        val reports = FirebaseApp.getInstance().applicationContext.filesDir
        assertTrue(waitFor {
            reports.walkTopDown().filter { it.isFile && it.name.startsWith("event") }.map(File::readText)
                .any { it.contains("app_users/menu") && it.contains("Session cookie invalid") }
        })
    }

    /**
     * Checks three message paths on one screen. The shared view model's notification bar triple
     * must make the snack bar container visible with its first element's text. A JSON snack bar
     * event must put its message anywhere under the root layout. showDialogMessage must post one
     * system notification whose content text is the message.
     */
    @Test
    fun theNotificationBarAJsonSnackBarAndASystemNotificationShowTheirMessages() = withBackend {
        val activity = launchMain(launcher).get()
        activity.sharedViewModel.getNotificationBarData().value = Triple("Your partner joined", "open", "linkAccounts")
        // Runs the main looper's pending tasks so that work queued when the value changed has
        // reached the views before they are read.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.getSnackBarContainer().visibility)
        assertTrue(activity.getSnackBarContainer().texts().contains("Your partner joined"))
        KoinContextHandler.get().get<SharedEvents>().getSnackBar().value = Event("""{"message":"Task saved","type":"success","origin":"checklist"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(activity.getRootLayout().texts().contains("Task saved"))
        // A message for the system's bar, whose tap opens its URL once
        activity.getMainView().showDialogMessage("Guests", "Ana confirmed", tabUrl(3))
        ShadowLooper.idleMainLooper()
        // single() throws unless exactly one notification was posted, so an extra notification
        // also fails the test.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ana confirmed", shadowOf(notification).contentText)
    }

    @Test
    fun chatAndLeadEventsFromThePusherGiveTheirNotificationAndBadges() = withBackend { port ->
        // As the start does: the pusher stand-in passes the rest on to the backend's, so the app's
        // pusher URL reaches it, and the app's own domain holds the tabs' pages
        val pusher = PusherServer(port)
        // The dollar sign is escaped, so the stored key is App$Domain. commit() writes the value
        // synchronously, before the activity is launched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("App\$Domain", "app-domain.example:${pusher.start()}").commit()
        try {
            val activity = launchMain(launcher).get()
            // The main view's subscription to a channel, as its caller asks for it; the pusher confirms it
            val subscribed = KoinContextHandler.get().get<AppPusher>().getMessages()
                .filter { it.optString("event") == "pusher_internal:subscription_succeeded" && it.optString("channel") == "user-42" }.test()
            activity.getMainView().showError("user-42")
            // The wait's result is not asserted: a missing confirmation only delays the trigger,
            // and the chat assertions then fail instead.
            waitFor { subscribed.valueCount() > 0 }
            // The title carries HTML bold tags while the bubble must read plain "Hola", so the
            // tags must not appear as text. The message "2" must become the badge text.
            pusher.trigger("user-42", "chat", """{"title":"<b>Hola</b>","delay":0,"message":"2"}""")
            assertTrue(waitFor { activity.getBubblePusher().text.toString() == "Hola" })
            assertEquals("2", activity.getBadgePusher().text.toString())
            assertEquals(View.VISIBLE, activity.getBadgePusher().visibility)

            // Triggers a lead event with the given count and URL. The URL is placed into the JSON
            // exactly as written, so null would arrive as the string "null".
            fun lead(count: Int, url: String?) = pusher.trigger("user-42", "lead",
                """{"count":$count,"ownerId":"7","title":"New request","message":"You have a message","url":"$url","type":"newLead"}""")
            // Only the root layout's direct children are searched, so an InAppNotification nested
            // deeper would not be counted.
            fun notifications() = (0 until activity.getRootLayout().childCount).map { activity.getRootLayout().getChildAt(it) }.filterIsInstance<InAppNotification>()
            // The menu data is taken once, but its userMenu is read again at every check. The new
            // count may therefore land on that user menu or on one that replaces it.
            val menu = activity.getMainView().getMoreMenu().getMenuData()
            // This lead's URL is not the page on screen, so both a notification with its title and
            // message and a count of 4 are expected.
            lead(4, "https://www.app-domain.example/inbox")
            assertTrue(waitFor { notifications().isNotEmpty() })
            assertTrue(notifications()[0].texts().containsAll(listOf("New request", "You have a message")))
            assertEquals(4, menu.userMenu!!.numMessages)
            // A lead about the page on screen updates the count without a notification
            notifications().forEach(activity.getRootLayout()::removeView)
            lead(5, activity.shownUrl())
            // Waiting for the count of 5 first shows that the second lead has been handled. The
            // empty check that follows therefore cannot pass just because it ran too soon.
            assertTrue(waitFor { menu.userMenu!!.numMessages == 5 })
            assertTrue(notifications().isEmpty())
        } finally {
            // Stops the pusher server even when an assertion above throws.
            pusher.shutdown()
        }
    }

    /**
     * Two downloads from a separate MockWebServer, a PDF on tab 0 and a PNG on tab 3, must each
     * start an ACTION_VIEW intent of their MIME type whose data path ends with the file name. A
     * download for gone.pdf from the backend's host must then show the default error toast.
     */
    @Test
    fun pagesDownloadsOpenInTheAppForTheirTypeAndAFailedOneIsToldOf() = withBackend { port ->
        val files = MockWebServer()
        // MockWebServer answers requests in the order responses were enqueued, so the first
        // download gets the PDF body and the second gets the PNG.
        files.enqueue(MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.4 guests"))
        files.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody("png"))
        val activity = launchMain(launcher).get()
        for ((tab, file) in listOf(0 to "guests.pdf", 3 to "seating.png")) {
            activity.select(tab)
            val type = if (file.endsWith("pdf")) "application/pdf" else "image/png"
            // The arguments are the URL, user agent, content disposition, MIME type and content
            // length; only the URL and type carry real values.
            shadowOf(activity.shownPage()!!).downloadListener.onDownloadStart(files.url("/$file").toString(), "", "", type, 0)
            // Peeking waits without consuming the intent. nextStartedActivity then removes it, so
            // the next iteration sees only the PNG's intent.
            assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
            val open = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to type, open.action to open.type)
            assertTrue(open.data!!.path!!.endsWith(file))
        }
        files.shutdown()
        shadowOf(activity.shownPage()!!).downloadListener.onDownloadStart("https://www.app-local.test:$port/files/gone.pdf", "", "", "application/pdf", 0)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.onboarding_error_default) })
    }

    /**
     * A provider for the contacts authority returns two rows: Ana with a phone and Luis with an
     * email. The bridge's importer is opened twice. Without READ_CONTACTS, a positive tap must
     * request that permission alone. Once it is granted, a positive tap must import both, and the
     * array on Events.jsonArrayEvents must list their names in row order.
     */
    @Test
    fun thePagesContactsImporterAsksForThePermissionThenImportsTheAddressBook() = withBackend {
        val contacts = MatrixCursor(arrayOf(ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1)).apply {
            addRow(arrayOf("Ana", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "600000001"))
            addRow(arrayOf("Luis", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "luis@example.com"))
        }
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Any query on the contacts authority gets these two rows, whatever its URI,
            // projection, selection or sort order.
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = contacts
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val activity = launchMain(launcher).get()
        // The bridge is the object the page's web view registered under the JavaScript name
        // Android.
        val bridge = shadowOf(activity.shownPage()!!).getJavascriptInterface("Android") as JsInterfaceManager
        val imported = KoinContextHandler.get().get<Events>().jsonArrayEvents
        for (granted in listOf(false, true)) {
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
            bridge.showContactImporterDialog()
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // single() also checks that READ_CONTACTS is the only permission requested.
            if (!granted) assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        }
        assertTrue(waitFor { imported.value != null })
        assertEquals(listOf("Ana", "Luis"), imported.value!!.peekContent()!!.let { json -> (0 until json.length()).map { json.getJSONObject(it).getString("name") } })
    }

    /**
     * The survey URL is the web base URL plus the survey path formatted with the review survey's
     * name. The first launch must open no survey. After six more sessions, a second launch must
     * open it exactly once.
     */
    @Test
    fun aNewSessionShowsTheSurveyOnlyWhenTheReviewPromptIsDue() = withBackend {
        awaitStartRemoteConfigDefaults()
        val survey = EnvironmentUrls.webBaseUrl + app.getString(R.string.survey_path, SurveyManager.REVIEW_SURVEY)
        // generateSequence stops at the first null, so each call drains every activity started
        // since the previous call and counts those whose data is the survey URL.
        fun surveys() = generateSequence { shadowOf(app).nextStartedActivity }.count { it.dataString == survey }
        launchMain(launcher)
        assertEquals(0, surveys())
        // The remote config's count (7) reached
        val newSession = KoinContextHandler.get().get<AddNewSessionUseCase>()
        repeat(6) { newSession() }
        launchMain(launcher)
        assertEquals(1, surveys())
    }

    /**
     * With a registered user's session cookie, tab 4's menu is expanded and its first entry
     * tapped; the page shown must then be the profile page.
     */
    @Test
    fun aRegisteredUsersProfileEntryOpensTheProfilePage() = withBackend {
        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID=${registeredSession()}")
        val activity = launchMain(launcher).get()
        activity.select(4)
        activity.getMenuItems().expandGroup(0)
        // Flat position 1 in an expanded ExpandableListView is group 0's first child, because
        // position 0 is the group header.
        activity.getMenuItems().performItemClick(null, 1, 0)
        ShadowLooper.idleMainLooper()
        assertEquals("${EnvironmentUrls.webBaseUrl}/profile", activity.shownUrl())
    }

    /**
     * The broad search is a pushed screen with no web page, so shownUrl is null. The first back
     * press returns to tab 0's page without finishing, and only the second finishes the activity.
     */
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
        // No looper idle precedes this check, so the second back press must finish the activity
        // synchronously.
        assertTrue(activity.isFinishing)
    }

    /**
     * Tab 3, selected before recreation, must still be the selected tab of the recreated screen.
     */
    @Test
    fun theSelectedTabSurvivesARecreation() = withBackend {
        val controller = launchMain(launcher)
        controller.get().select(3)
        // The destroyed screen leaves no observer of the app's foreground behind
        val observers = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(3, controller.get().tabs.selectedTabPosition)
        assertEquals(observers, (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount)
    }

    /**
     * Badges for tab 2 and then tab 1 must each show the inbox page with that tab as its query:
     * first the inbox URL followed by ?tab=2, then ?tab=1.
     */
    @Test
    fun aBadgeWithATabOpensTheInboxOnItThenSwitchesTheInboxShown() = withBackend {
        val activity = launchMain(launcher).get()
        for (tab in listOf(2, 1)) {
            activity.viewModel.showFragmentBadge(tab)
            ShadowLooper.idleMainLooper()
            assertEquals(NavigationPaths.pageUrl(NavigationPaths.INBOX) + "?tab=$tab", activity.shownUrl())
        }
    }

    @Test
    fun aConnectionBackAfterBeingOfflineReloadsTheWebScreens() = withBackend {
        val activity = launchMain(launcher).get()
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val online = manager.activeNetworkInfo
        // A disconnected Wi-Fi network info, marked available and with subtype 0, which is made
        // the active network while the callbacks are told of the loss.
        val offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        val page = activity.getMainView().getCurrentWebViewScreen()!!.getWebView()!!
        val url = shadowOf(page).lastLoadedUrl
        val before = shadowOf(page).lastAdditionalHttpHeaders
        // Header maps are recorded after each step and compared by identity, since only a new load
        // hands the web view a new map object.
        val loads = mutableListOf<Any?>()
        // Each step first switches the active network info, then tells every registered network
        // callback either that the network was lost or that it is available.
        for ((info, lost) in listOf(offline to true, online to false)) {
            connectivity.setActiveNetworkInfo(info)
            connectivity.networkCallbacks.forEach { if (lost) it.onLost(manager.activeNetwork!!) else it.onAvailable(manager.activeNetwork!!) }
            ShadowLooper.idleMainLooper()
            loads.add(shadowOf(page).lastAdditionalHttpHeaders)
        }
        // Each load hands the web view a new header map: none while offline, one when back
        assertTrue(loads[0] === before && loads[1] !== before)
        // The reload keeps the URL the page had before it went offline.
        assertEquals(url, shadowOf(page).lastLoadedUrl)
    }

    /**
     * A launch carrying the registration-success and user-name extras must show the
     * LinksLayerDialog, tagged with its class's simple name, with a title containing "Ana".
     * Tapping its second link must show the web base URL plus the website action path.
     */
    @Test
    fun theLinksLayerAfterASignUpListsItsLinksAndATapOpensOne() = withBackend {
        val signedUp = Intent(launcher).putExtra("ONBOARDING_EVENT_REGISTER_SUCCESS", true).putExtra("ONBOARDING_EVENT_REGISTER_USER_NAME", "Ana")
        val activity = launchMain(signedUp).get()
        val layer = activity.supportFragmentManager.findFragmentByTag(LinksLayerDialog::class.java.simpleName) as LinksLayerDialog
        assertTrue(layer.requireView().requireViewById<TextView>(R.id.layerTitle).text.contains("Ana"))
        // findViewHolderForAdapterPosition returns null unless that row is laid out, so the !!
        // fails the test if position 1 was not bound.
        layer.requireView().requireViewById<RecyclerView>(R.id.linksList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(EnvironmentUrls.webBaseUrl + app.getString(R.string.links_layer_path_website_action), activity.shownUrl())
    }

    /**
     * The page's file chooser is opened twice and answered through its dialog's negative button,
     * which must request WRITE_EXTERNAL_STORAGE with request code 3. A denial must start nothing,
     * show the permissions toast and answer the chooser with null. A grant must start
     * ACTION_GET_CONTENT with request code 100, and the image URI it returns goes to the second
     * chooser.
     */
    @Test
    fun aPagesFileInputGetsTheImagePickedFromTheGalleryOnceTheStoragePermissionIsGranted() = withBackend {
        // The manifest asks for the permission on this SDK too
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in requested)
        val activity = launchMain(launcher).get()
        val uploads = mutableListOf<List<Uri>?>()
        val page = activity.getMainView().getCurrentWebViewScreen()!!.getWebView()!!
        for (granted in listOf(false, true)) {
            // onShowFileChooser must return true. The callback copies the URI array into a list
            // and keeps null as null.
            assertTrue(shadowOf(page).webChromeClient.onShowFileChooser(page, { uploads.add(it?.toList()) }, null))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            val asked = shadowOf(activity).lastRequestedPermission
            // Drains any activity started for a result so far, so the null check below sees only
            // what the permission answer starts.
            shadowOf(activity).nextStartedActivityForResult
            assertEquals(3 to listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestCode to asked.requestedPermissions.toList())
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The permission answer is handed to the activity with the same request code and
            // permission it asked with.
            activity.onRequestPermissionsResult(3, asked.requestedPermissions, intArrayOf(result))
            if (!granted) assertNull(shadowOf(activity).nextStartedActivityForResult)
            if (!granted) assertEquals(app.getString(R.string.toast_error_permissions), ShadowToast.getTextOfLatestToast())
        }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 100, pick.intent.action to pick.requestCode)
        val image = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // The page's first chooser, refused, was answered with nothing
        assertEquals(listOf(null, listOf(image)), uploads)
    }
}
