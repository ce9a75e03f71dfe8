/*
 * Covers two custom views. For InstantAutoComplete it checks its filtering, the text it refuses
 * and when it reports a back press. For WWImageView it checks that a URL is handed to Glide only
 * while a network is active. tearDown runs Glide.tearDown after each test so the Glide singleton
 * carries no state into the next.
 */
package net.wellavik.launcher.presentation.core.view

import android.net.ConnectivityManager
import android.view.KeyEvent
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.providers.CitySearchBoxListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreViewsTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun instantAutoCompleteFiltersOnEmptyInputBlanksPlaceholdersAndReportsBack() {
        val field = InstantAutoComplete(activity)
        activity.setContentView(field)
        field.threshold = 3
        field.setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf("Madrid", "Paris")))
        // Despite a threshold of 3, the field is expected to filter on empty input.
        assertTrue(field.enoughToFilter())

        // Text shaped like a ProvidersCity's string form, and the near_to_me label, are expected
        // to be blanked, while a plain city name stays.
        field.setText("ProvidersCity(id=1, name=Madrid)")
        assertEquals("", field.text.toString())
        field.setText(activity.getString(R.string.near_to_me), false)
        assertEquals("", field.text.toString())
        field.setText("Madrid", false)
        assertEquals("Madrid", field.text.toString())

        var backs = 0
        field.citySearchBoxListener = object : CitySearchBoxListener {
            override fun onBackPressed() {
                backs++
            }
        }
        val backUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        // Only key-up events are sent. With no drop-down showing the back is not reported, while
        // with one showing the next back reaches the listener once.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, backUp)
        assertEquals(0, backs)
        field.showDropDown()
        assertTrue(field.isPopupShowing)
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, backUp)
        assertEquals(1, backs)
    }

    @Test
    fun imageViewAsksGlideForTheUrlOnlyWhenTheNetworkIsUp() {
        val view = WWImageView(activity)
        activity.setContentView(view)
        // Requests are kept from starting, so nothing is fetched.
        Glide.with(view).pauseRequests()
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // Kept before it is cleared, so the same network can be restored below.
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo

        connectivity.setActiveNetworkInfo(null)
        view.loadImage("https://images.app.test/photo.jpg")
        // A fresh target reads the request Glide keeps on the view, so null here means loadImage
        // started none.
        assertNull(DrawableImageViewTarget(view).request)

        connectivity.setActiveNetworkInfo(network)
        view.loadImage("https://images.app.test/photo.jpg")
        assertNotNull(DrawableImageViewTarget(view).request)
    }
}
