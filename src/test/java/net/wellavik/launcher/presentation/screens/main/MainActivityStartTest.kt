package net.wellavik.launcher.presentation.screens.main

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import backend.BackendStub
import com.google.android.material.tabs.TabLayout
import net.wellavik.launcher.R
import net.wellavik.launcher.data.entities.maintab.MainTabWithContent
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs [test] with the backend stand-in started and the app pointed at it, as the start does. */
fun withBackend(test: (port: Int) -> Unit) {
    val backend = BackendStub.start(0)
    try {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("App\$Domain", "app-local.test:${backend.port}").commit()
        test(backend.port)
    } finally {
        backend.stop()
    }
}

/** Posts [form] to the backend stand-in at [path], with [session] as the session cookie; gives the reply's body. */
fun postToBackend(path: String, session: String, vararg form: Pair<String, String>): String = OkHttpClient().newCall(Request.Builder()
    .url("https://${EnvironmentUrls.apiHost}$path").header("x-app-session-cookie", session)
    .post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()).build()).execute().body()!!.string()

/** Registers a user (Ana) at the backend stand-in; gives the user's session. */
fun registeredSession(): String = JSONObject(postToBackend("/user/register", "", "name" to "Ana", "email" to "ana@example.com",
    "password" to "secret", "date" to "2027-06-01", "countryId" to "1", "role" to "1")).getJSONObject("cookie").getString("PHPSESSID")

/**
 * Launches the main screen with [intent] and waits until its more menu has loaded, as often as the
 * start asks for it (no new menu for 700 ms), so that no late menu overwrites what a test sets.
 */
fun launchMain(intent: Intent): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val data = controller.get().getMainView().getMoreMenu().getMenuData()
    waitFor { data.userMenu != null }
    var menu = data.userMenu
    var since = System.currentTimeMillis()
    while (System.currentTimeMillis() - since < 700) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
        if (data.userMenu !== menu) menu = data.userMenu.also { since = System.currentTimeMillis() }
    }
    return controller
}

/** Runs the main looper until [condition] holds or 10 s have passed; gives whether it holds. */
fun waitFor(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    return condition()
}

/** The intent Android starts the app with from its launcher. */
val launcher: Intent
    get() = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }

/** The URL of the tab at [index] of the current tab list. */
fun tabUrl(index: Int) = (MainTabsUseCase.getMainTabs()[index] as MainTabWithContent).getUrl().toString()

val MainActivity.tabs: TabLayout get() = findViewById(R.id.tabBar)

fun MainActivity.select(index: Int) {
    tabs.getTabAt(index)!!.select()
    ShadowLooper.idleMainLooper()
}

/** The web view shown in the main screen's content. */
fun MainActivity.shownPage(): WebView? {
    fun find(view: View): WebView? = if (view is WebView) view.takeIf { it.isShown }
        else (0 until ((view as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((view as ViewGroup).getChildAt(it)) }
    return find(findViewById(R.id.containerLayout))
}

/** The URL the web view shown in the main screen's content was asked to load. */
fun MainActivity.shownUrl(): String? = shownPage()?.let { shadowOf(it).lastLoadedUrl }

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Test
    fun launcherShowsTheTabsAndRequestsTheFirstTabsPage() = withBackend {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchMain(launcher).get()
        val tabs = MainTabsUseCase.getMainTabs()
        assertEquals(tabs.map { app.getString(it.title) }, (0 until activity.tabs.tabCount).map { activity.tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, activity.tabs.selectedTabPosition)
        assertEquals(tabUrl(0), activity.shownUrl())
    }
}
