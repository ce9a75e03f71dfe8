package net.wellavik.launcher.presentation.screens.providers.vendors

import android.view.View
import android.widget.FrameLayout
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.providers.vendors.adapter.VendorPhotoPagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VendorDirectoryTest {

    private val context = RuntimeEnvironment.getApplication()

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
