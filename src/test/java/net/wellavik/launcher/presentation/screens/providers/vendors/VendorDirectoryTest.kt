package net.wellavik.launcher.presentation.screens.providers.vendors

import android.preference.PreferenceManager
import android.view.View
import android.webkit.CookieManager
import android.widget.FrameLayout
import backend.BackendStub
import java.lang.reflect.Proxy
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.launcher.R
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.providers.ProvidersHostView
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.vendors.adapter.VendorPhotoPagerAdapter
import net.wellavik.launcher.presentation.screens.providers.vendors.adapter.VendorsAdapter
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.tracking.utils.TrackingHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VendorDirectoryTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStub
    // What the presenter asked of its screen, in order
    private val shown = mutableListOf<String>()
    private val screen = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProvidersHostView::class.java)) { _, method, args ->
        shown += method.name + args.orEmpty().joinToString(",", "(", ")")
        null
    } as ProvidersHostView

    @Before
    fun startBackend() {
        backend = BackendStub.start(0)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("App\$Domain", "app-local.test:${backend.port}").commit()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun presenter(groupId: String, sectorId: String, title: String, deepLink: String = "") = VendorsPresenter(
        screen, groupId, sectorId, title, deepLink, "", TrackingHelper(), GeolocationManager(), PlannerDeepNavigation(), null
    )

    /** Runs the main thread until [done] (the presenter's calls come back on it). */
    private fun awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(done())
    }

    /** Waits until the screen has been told [call] [times] times. */
    private fun awaitCall(call: String, times: Int = 1) = awaitUntil { shown.count { it.startsWith(call) } == times }

    private fun VendorsPresenter.names() = (0 until getVendorIndex()).map { getVendor(it).name }

    @Test
    fun aCategoryLoadsPageByPageAndTheListAsksForTheNextPageAtItsLastRow() {
        val presenter = presenter("1", "2", "Catering")
        presenter.loadVendors()
        awaitCall("onVendorsLoaded")
        assertEquals("showTitle(Catering)", shown.first())
        assertEquals(20, presenter.getVendorTotal())
        assertEquals((1..10).map { "Catering $it" }, presenter.names())
        val adapter = VendorsAdapter(presenter) { _, _ -> }
        assertEquals(12, adapter.itemCount)
        assertFalse(presenter.isFiltered())

        adapter.loadMoreIfLast(8)
        assertFalse(presenter.isLoading())
        adapter.loadMoreIfLast(9)
        awaitCall("onVendorsLoaded", 2)
        assertEquals((1..20).map { "Catering $it" }, presenter.names())
        assertTrue(presenter.isFiltered())
        adapter.loadMoreIfLast(19)
        assertFalse(presenter.isLoading())
    }

    @Test
    fun cityFiltersDirectoryUrlsAndCategoryChangesNarrowTheSearch() {
        val presenter = presenter("2", "3", "Fotógrafos")
        presenter.updateCity(Provider.City(townId = "28079", townName = "Madrid"))
        presenter.loadVendors()
        awaitCall("onVendorsLoaded")
        assertEquals(listOf(2, 5, 8, 11, 14, 17, 20).map { "Fotógrafos $it" }, presenter.names())
        assertEquals("28079", VendorsSearchState.currentCity()?.townId)

        presenter.loadUrl("https://www.app-local.test/vendors/search?id_sector=1&q=fincas%201", false)
        awaitCall("onVendorsLoaded", 2)
        assertEquals((listOf(1) + (10..18)).map { "Fincas $it" }, presenter.names())
        assertEquals(11, presenter.getVendorTotal())

        VendorsSearchState.updateTitle("Fincas")
        presenter.updateGroupId("1")
        presenter.updateSectorId("1")
        presenter.updateCity(null)
        presenter.reloadCategory()
        awaitCall("onVendorsLoaded", 3)
        assertEquals("Fincas", presenter.title)
        assertEquals(20, presenter.getVendorTotal())
        assertEquals(mapOf("id_grupo" to "1", "id_sector" to "1"), presenter.filterParams())
    }

    @Test
    fun aFavouriteIsSavedForTheSessionOnlyAndAFailedSearchShowsTheConnectionError() {
        val presenter = presenter("1", "1", "Fincas")
        presenter.loadVendors()
        awaitCall("onVendorsLoaded")
        var failures = 0
        presenter.saveFavorite(2) { failures++ }
        awaitUntil { failures == 1 }

        CookieManager.getInstance().setCookie(EnvironmentUrls.webBaseUrl, "PHPSESSID=session1")
        presenter.saveFavorite(2) { failures++ }
        awaitCall("refreshVendorList")
        presenter.refresh()
        awaitCall("onVendorsLoaded", 2)
        assertEquals(listOf(false, false, true, false), (0..3).map { presenter.getVendor(it).saved })
        assertEquals(1, failures)

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("App\$Domain", "app-local.test:1").commit()
        presenter("1", "1", "Fincas").loadVendors()
        awaitCall("onConnectionError(true,directory/search)")
    }

    @Test
    fun photoPagerShowsAPagePerUrlAndTheLastPageOverlayOnlyWithTextAndIcon() {
        val urls = listOf("https://img.test/1.jpg", "https://img.test/2.jpg", "https://img.test/3.jpg")
        var taps = 0
        fun pages(adapter: VendorPhotoPagerAdapter) = FrameLayout(context).let { pager ->
            (0 until adapter.count).map { adapter.instantiateItem(pager, it) }
        }
        fun overlays(adapter: VendorPhotoPagerAdapter) =
            pages(adapter).map { it.requireViewById<View>(R.id.lastContainer).visibility == View.VISIBLE }

        val full = VendorPhotoPagerAdapter(urls, "Fincas 1", "https://img.test/logo.png") { taps++ }
        assertEquals(listOf(false, false, true), overlays(full))
        pages(full).last().performClick()
        assertEquals(1, taps)
        assertEquals(listOf(false, false, false), overlays(VendorPhotoPagerAdapter(urls, "Fincas 1", null, null)))
        assertEquals(listOf(false, false, false), overlays(VendorPhotoPagerAdapter(urls, null, "https://img.test/logo.png", null)))
        assertEquals(0, VendorPhotoPagerAdapter(emptyList(), "Fincas 1", "https://img.test/logo.png", null).count)
    }
}
