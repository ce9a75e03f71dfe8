/*
 * Drives the vendor directory screen against a local backend stub under Robolectric in two
 * settings: as a lone VendorsFragment on a host that records its calls, and as the hub inside the
 * full main activity. Each test points the app's domain at the stub and opens the screen. It then
 * polls with awaitUntil, which advances real time and the main looper together so that network
 * replies and posted UI work both land. In these tests adapter position 0 is the count header,
 * vendors follow, and the last row is the paging footer. Host calls are captured as strings, and
 * the shared search state and the stub are cleared after each test.
 */
package net.wellavik.launcher.presentation.screens.providers.vendors

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendStub
import java.lang.reflect.Proxy
import java.time.Duration
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.customviews.login.LoginDialog
import net.wellavik.launcher.presentation.customviews.login.LoginWebView
import net.wellavik.launcher.presentation.screens.main.MainActivity
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.main.launchMain
import net.wellavik.launcher.presentation.screens.main.launcher
import net.wellavik.launcher.presentation.screens.main.postToBackend
import net.wellavik.launcher.presentation.screens.main.registeredSession
import net.wellavik.launcher.presentation.screens.main.select
import net.wellavik.launcher.presentation.screens.main.shownUrl
import net.wellavik.launcher.presentation.screens.main.tabs
import net.wellavik.launcher.presentation.screens.providers.ProvidersFragmentHost
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.hub.ProvidersHubFragment
import net.wellavik.launcher.presentation.screens.providers.vendors.adapter.VendorPhotoPagerAdapter
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.presentation.screens.webview.javascriptinterface.classes.JsBindingTarget
import net.wellavik.planner.ui.views.check.CheckView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Records each call of the directory on its host as "name[arguments]". */
private fun recorder(asked: MutableList<String>) = Proxy.newProxyInstance(
    ProvidersFragmentHost::class.java.classLoader, arrayOf(ProvidersFragmentHost::class.java)
) { _, method, args -> asked += method.name + args.orEmpty().toList(); null } as ProvidersFragmentHost

/** A host activity of the vendor directory, with a container for the deep navigation's screens. */
class VendorsHost(val asked: MutableList<String> = mutableListOf()) : AppCompatActivity(), ProvidersFragmentHost by recorder(asked) {
    /**
     * Sets an AppCompat theme before super.onCreate, as AppCompatActivity requires one. The
     * content view is a FrameLayout with id R.id.container, the container that open() hands to the
     * deep navigation.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
    }
}

@RunWith(RobolectricTestRunner::class)
class VendorsFragmentTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * One stub per test instance; tests read its port from backend.port rather than assuming a
     * fixed one.
     */
    private val backend = BackendStub.start(0)
    private lateinit var host: VendorsHost
    private lateinit var fragment: VendorsFragment

    @Before
    fun pointTheAppAtTheBackend() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("App\$Domain", "app-local.test:${backend.port}").commit()
    }

    @After
    fun stopBackend() {
        // runCatching, because a test may already have stopped the stub to force a connection
        // error.
        runCatching { backend.stop() }
        // VendorsSearchState outlives the fragment and is read directly by
        // aCategoryChangeNeedsBothIds, so it is cleared for the next test.
        VendorsSearchState.clear()
    }

    /** Opens the directory of a category as the main screen does: on top of its deep navigation's tab. */
    private fun open(title: String = "Catering", groupId: String = "1", sectorId: String = "2") {
        // A fresh host per call, built through the no-argument constructor Kotlin generates
        // because asked has a default.
        host = Robolectric.buildActivity(VendorsHost::class.java).setup().get()
        val navigation = KoinContextHandler.get().get<PlannerDeepNavigation>()
        // The navigation from Koin is bound to this host's container and started; the fragment is
        // then added to it at index 0.
        navigation.initialize(host, R.id.container)
        navigation.start()
        fragment = VendorsFragment.newInstance(title, groupId, sectorId, null, ChatManager(host, ImageView(host), TextView(host), TextView(host)))
        navigation.addFragment(fragment, 0, "vendorsFragment")
        // Runs the pending main-thread work, then waits for the first load of the presenter to
        // finish.
        shadowOf(Looper.getMainLooper()).idle()
        awaitUntil { !fragment.vendorsPresenter.isLoading() }
    }

    /** Starts the app from its launcher and opens its vendors tab, whose root is the directory over all categories. */
    private fun start(): MainActivity {
        val main = launchMain(launcher).get()
        // Tab index 1 is the vendors tab; its visible fragment is the hub, which replaces fragment
        // so that list, row and view read the hub from here on.
        main.select(1)
        fragment = main.supportFragmentManager.fragments.single { it.isVisible } as ProvidersHubFragment
        // More than two rows means at least one vendor has arrived besides the header and footer.
        awaitUntil { list.adapter!!.itemCount > 2 }
        return main
    }

    /** Registers a user at the backend who then saves vendor 2 ("Fincas 2"); gives the user's session. */
    private fun userWhoSavedVendor2(): String =
        registeredSession().also { postToBackend("/core/vendors/directory/favourites", it, "vendorId" to "2") }

    /**
     * Each round sleeps 10 ms of real time, for the stub's HTTP replies, and advances the main
     * looper by 20 ms of simulated time; after 10 seconds the final assertTrue fails the test.
     */
    private fun awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(done())
    }

    /**
     * A getter rather than a stored value, so it follows fragment after start() replaces it.
     */
    private val list get() = fragment.requireView().requireViewById<RecyclerView>(R.id.rvVendors)

    private fun row(position: Int): View {
        // RecyclerView binds only the rows near the viewport, so the row is scrolled to and its
        // holder awaited before it is read.
        list.scrollToPosition(position)
        awaitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun name(position: Int) = row(position).requireViewById<TextView>(R.id.name).text.toString()

    private fun heart(position: Int) = row(position).requireViewById<CheckView>(R.id.heart)

    private fun <T : View> view(id: Int) = fragment.requireView().requireViewById<T>(id)

    @Test
    fun aCategoryShowsItsTotalRowsAndFooterAndItsLastRowAsksForTheNextPage() {
        open()
        assertEquals("Catering", view<TextView>(R.id.toolbarTitle).text.toString())
        // Position 0 is the header with the category's total of 20.
        assertEquals("Catering: 20", (row(0) as TextView).text.toString())
        assertEquals("Catering 1", name(1))
        // 12 rows: the header, a first page of 10 vendors and the footer.
        assertEquals(12, list.adapter!!.itemCount)
        // Binding the visible footer at 11 brings the next page, which grows the list to 22: the
        // header, all 20 vendors and the footer.
        assertEquals(View.VISIBLE, row(11).visibility)
        awaitUntil { list.adapter!!.itemCount == 22 }
        assertEquals("Catering 20", name(20))
        // With every vendor loaded, the footer is hidden.
        assertEquals(View.GONE, row(21).visibility)
    }

    @Test
    fun aHeartAsksALoggedOutUserToLogInThenSavesAndACheckedOneOpensTheFavourites() {
        open()
        // A logged-out tap on a heart opens the login dialog instead of saving.
        heart(1).performClick()
        val dialog = ShadowDialog.getLatestDialog() as LoginDialog
        val page = dialog.requireViewById<RelativeLayout>(R.id.container).getChildAt(0) as LoginWebView
        (shadowOf(page).getJavascriptInterface(LoginWebView.JS_INTERFACE) as JsBindingTarget).onVerificaComSessionResult("true")
        // The login page's JavaScript interface is called directly with a verified result; the
        // dialog closes and the session is marked logged in, yet the tapped heart stays unchecked.
        awaitUntil { !dialog.isShowing }
        assertTrue(UserSession.isLogged())
        assertFalse(heart(1).isChecked())

        // The backend saves favourites for a session only
        heart(1).performClick()
        // The heart checks at once and unchecks again when the save is refused for lack of a
        // session cookie.
        assertTrue(heart(1).isChecked())
        awaitUntil { !heart(1).isChecked() }
        // With the session cookie set on the web host, the next save succeeds.
        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID=session1")
        heart(2).performClick()
        // Adapter position 2 is vendor index 1 in the presenter, because position 0 is the header.
        awaitUntil { fragment.vendorsPresenter.getVendor(1).saved }
        assertTrue(heart(2).isChecked())
        // Saving calls nothing on the host; only a tap on an already checked heart does, through
        // openFavorites.
        assertEquals(emptyList<String>(), host.asked)
        heart(2).performClick()
        assertEquals(listOf("openFavorites[2]"), host.asked)
    }

    @Test
    fun appliedFiltersAreCountedOnTheButtonAndReloadAndAUrlFilterLoadsThatUrl() {
        open()
        val button = fragment.filterButton!!
        assertEquals("Filtros", button.text.toString())
        fragment.applyFilters(linkedMapOf("availability" to linkedSetOf("june", "july"), "faqs" to arrayListOf("outdoor"), "city" to "x"), false)
        // The count is the number of filter keys, 3, not the number of values, which would be 4.
        assertEquals("Filtros 3", button.text.toString())
        // Applying filters starts a reload at once.
        assertTrue(fragment.vendorsPresenter.isLoading())
        awaitUntil { !fragment.vendorsPresenter.isLoading() }
        button.performClick()
        // The map handed to the host begins with the category's id_grupo and id_sector, followed
        // by the applied filters in insertion order, then the title and a null.
        assertEquals("showFilters[{id_grupo=1, id_sector=2, availability=[june, july], faqs=[outdoor], city=x}, Catering, null]", host.asked.last())

        // A url filter replaces the search with that URL's results: two vendors plus the header
        // and footer make 4 rows.
        fragment.applyFilters(mapOf("url" to "https://www.app-local.test/vendors/search?id_sector=3&q=7"), false)
        awaitUntil { list.adapter!!.itemCount == 4 }
        assertEquals(listOf("Fotógrafos 7", "Fotógrafos 17"), listOf(name(1), name(2)))
        // A url filter is not counted on the button.
        assertEquals("Filtros", button.text.toString())
    }

    @Test
    fun aCategoryChangeNeedsBothIds() {
        open()
        // An empty group id leaves the category and title unchanged.
        fragment.changeCategory("", "3", "Fotógrafos", false)
        assertEquals("Catering", view<TextView>(R.id.toolbarTitle).text.toString())
        fragment.changeCategory("1", "1", "Fincas", false)
        assertEquals("Fincas", view<TextView>(R.id.toolbarTitle).text.toString())
        // A change with both ids is stored in VendorsSearchState and reloads the list for the new
        // category.
        assertEquals(listOf("1", "1", "Fincas"), listOf(VendorsSearchState.getGroupId(), VendorsSearchState.getSectorId(), VendorsSearchState.getTitle()))
        awaitUntil { name(1) == "Fincas 1" }
        assertEquals("Fincas: 20", (row(0) as TextView).text.toString())
    }

    @Test
    fun aPendingCityNarrowsTheFirstSearchAndAFailedSearchOffersARetry() {
        val geolocation = KoinContextHandler.get().get<GeolocationManager>()
        geolocation.pendingCity = Provider.City(townId = "28079", townName = "Madrid")
        open("Fotógrafos", "2", "3")
        // The first search consumes the pending city, leaving it null.
        assertNull(geolocation.pendingCity)
        // The narrowed result has 7 vendors, starting with 2, 5 and 8.
        assertEquals("Fotógrafos: 7", (row(0) as TextView).text.toString())
        assertEquals(listOf(2, 5, 8).map { "Fotógrafos $it" }, listOf(name(1), name(2), name(3)))

        // With the stub stopped, the refresh fails and the connection error view is added to the
        // fragment's view.
        backend.stop()
        fragment.refreshVendors()
        awaitUntil { fragment.view?.findViewById<View>(R.id.connectionErrorState) != null }
        view<View>(R.id.connectionErrorRetry).performClick()
        // Retry removes the error view and starts loading again at once.
        assertNull(fragment.requireView().findViewById(R.id.connectionErrorState))
        assertTrue(fragment.vendorsPresenter.isLoading())
    }

    @Test
    fun thePhotoPagerShowsAPagePerUrlAndTheLastPageOverlayOnlyWithTextAndIcon() {
        val urls = listOf("https://img.test/1.jpg", "https://img.test/2.jpg", "https://img.test/3.jpg")
        var taps = 0
        // Instantiates every page into a throwaway FrameLayout that serves as the pager container.
        fun pages(adapter: VendorPhotoPagerAdapter) = FrameLayout(context).let { pager ->
            (0 until adapter.count).map { adapter.instantiateItem(pager, it) }
        }
        fun overlays(adapter: VendorPhotoPagerAdapter) =
            pages(adapter).map { it.requireViewById<View>(R.id.lastContainer).visibility == View.VISIBLE }

        val full = VendorPhotoPagerAdapter(urls, "Fincas 1", "https://img.test/logo.png") { taps++ }
        // With both a title and a logo, only the last of the three pages shows the overlay.
        assertEquals(listOf(false, false, true), overlays(full))
        // A tap on that last page calls the callback once.
        pages(full).last().performClick()
        assertEquals(1, taps)
        // Without a logo, or on the next line without a title, no page shows the overlay, and a
        // null callback is accepted.
        assertEquals(listOf(false, false, false), overlays(VendorPhotoPagerAdapter(urls, "Fincas 1", null, null)))
        assertEquals(listOf(false, false, false), overlays(VendorPhotoPagerAdapter(urls, null, "https://img.test/logo.png", null)))
        // No URLs give no pages, even with a title and a logo.
        assertEquals(0, VendorPhotoPagerAdapter(emptyList(), "Fincas 1", "https://img.test/logo.png", null).count)
    }

    @Test
    fun aTappedVendorOpensItsPageOverTheDirectoryAndBackShowsTheDirectoryAsItWas() {
        val main = start()
        // The row count before the taps, to check that it is the same on return.
        val rows = list.adapter!!.itemCount
        // Two ways into a vendor: tapping the row, and tapping the first page of the row's photo
        // pager; each is zipped with a position, 1 and then 2.
        val taps = listOf<(View) -> Unit>({ it.performClick() }, { it.requireViewById<ViewPager>(R.id.photos).getChildAt(0).performClick() })
        for ((position, tap) in listOf(1, 2).zip(taps)) {
            tap(row(position))
            shadowOf(Looper.getMainLooper()).idle()
            // The vendor's page opens on the app's web host, its id matching the row position in
            // the stub's data, and the hub is hidden.
            assertEquals("https://www.app-local.test:${backend.port}/vendors/$position", main.shownUrl())
            assertFalse(fragment.isVisible)
            // Back returns to the hub on the same tab with the same number of rows.
            main.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(fragment.isVisible)
            assertEquals(listOf(1, rows), listOf(main.tabs.selectedTabPosition, list.adapter!!.itemCount))
        }
    }

    @Test
    fun aCheckedHeartOpensItsCategorysFavouritesOnTheAppsWebHost() {
        // Before the app starts, the cookie gets the session of a user who saved vendor 2 and the
        // login flag is set, so the first load already checks that heart.
        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID=${userWhoSavedVendor2()}")
        UserSession.setLoginStatus("true", false)
        val main = start()
        assertTrue(heart(2).isChecked())
        heart(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A checked heart in the hub opens a favourites page filtered by category in the main
        // screen, and the tab stays at 1.
        assertEquals("https://www.app-local.test:${backend.port}/vendors/favourites?category=1", main.shownUrl())
        assertEquals(1, main.tabs.selectedTabPosition)
    }

    @Test
    fun theHubIsTitledWithTheVendorsTabAndAChosenCategoryWithItsName() {
        val main = start()
        val tab = main.tabs.getTabAt(1)!!.text.toString()
        // The hub has no category, so its title is the tab's text and its header counts all 60 of
        // the stub's vendors.
        assertEquals(listOf(tab, "$tab: 60"), listOf(view<TextView>(R.id.toolbarTitle).text.toString(), (row(0) as TextView).text.toString()))
        // The filter button starts an activity for result; the test answers it with a
        // native_filter intent naming a category.
        fragment.filterButton!!.performClick()
        val category = Intent("native_filter").putExtra("groupId", "2").putExtra("sectorId", "3").putExtra("title", "Fotógrafos")
        // receiveResult delivers that intent as if the started activity had returned RESULT_OK.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, category)
        awaitUntil { name(1) == "Fotógrafos 1" }
        assertEquals("Fotógrafos", view<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals("Fotógrafos: 20", (row(0) as TextView).text.toString())
    }

    @Test
    fun aHeartTappedLoggedOutLogsInThroughTheMainScreenAndTheListReloadsWithTheSession() {
        // The user's session exists at the backend but the app starts logged out, so no heart is
        // checked yet.
        val session = userWhoSavedVendor2()
        UserSession.setLoginStatus("false", false)
        start()
        assertFalse(heart(2).isChecked())
        heart(1).performClick()
        val dialog = ShadowDialog.getLatestDialog() as LoginDialog
        val page = dialog.requireViewById<RelativeLayout>(R.id.container).getChildAt(0) as LoginWebView
        // The login page leaves the user's session, then reports it
        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID=$session")
        (shadowOf(page).getJavascriptInterface(LoginWebView.JS_INTERFACE) as JsBindingTarget).onVerificaComSessionResult("true")
        // Both must hold: the dialog has closed, and the reloaded list, now sent with the session
        // cookie, checks vendor 2; heart 1 was only tapped and stays unchecked.
        awaitUntil { !dialog.isShowing && heart(2).isChecked() }
        assertFalse(heart(1).isChecked())
    }
}
