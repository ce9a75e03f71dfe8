/*
 * Shows LinksLayerDialog in a Robolectric activity and records what its callbacks receive. closed
 * collects the scripts passed on close, and clicked collects the URL and script pairs from card
 * clicks. One test checks that an empty subtitle is hidden and that closing dismisses the layer
 * with exactly one close script and no click. The other binds one LinkCardAdapter holder twice to
 * show that rebinding clears what the earlier item set.
 */
package net.wellavik.planner.ui.fragments.linkslayer

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import net.wellavik.planner.ui.R
import net.wellavik.planner.ui.fragments.linkslayer.adapter.LinkCardAdapter
import net.wellavik.planner.ui.fragments.linkslayer.model.LinkItem
import net.wellavik.planner.ui.fragments.linkslayer.model.LinksLayerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksLayerFragmentTest {

    private val closed = mutableListOf<String?>()
    private val clicked = mutableListOf<Pair<String, String?>>()

    /**
     * Builds the expected tracking call for the first onboarding step; only the action and the end
     * of the label vary.
     */
    private fun script(action: String, label: String) =
        "ga_trackEventAll('PlanningToolsAuthed', '$action', 'd-mobile_app+s-user_onboarding+o-step1+$label', 0, 1);"

    private fun showLayer(subtitle: String): LinksLayerFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The three lambdas receive, in order, two ignored values, the close script and a click's
        // URL with its script.
        val layer = LinksLayerDialog.newInstance(
            false,
            LinksLayerModel(
                "Welcome, Ana!", subtitle, "https://www.app.test/tools/Main",
                "Vendors", "Find vendors", "https://www.app.test/tools/Vendors",
                "Website", "Build it", "https://www.app.test/tools/Website",
                "Planning", "Plan it", "https://www.app.test/tools/Main"
            ),
            { _, _ -> },
            { js -> closed += js },
            { url, js -> clicked += url to js }
        )
        // show commits asynchronously, so the main looper must be idled before the view exists.
        layer.show(activity.supportFragmentManager, LinksLayerDialog::class.java.simpleName)
        shadowOf(Looper.getMainLooper()).idle()
        return layer
    }

    @Test
    fun closeSendsTheCloseScriptAndAnEmptySubtitleIsHidden() {
        val layer = showLayer("")
        val root = layer.requireView()
        // An empty subtitle is GONE, so it takes up no space.
        assertEquals(View.GONE, root.requireViewById<View>(R.id.layerSubtitle).visibility)

        root.requireViewById<View>(R.id.closeLayer).performClick()
        // Dismissal is also posted, so idle again before checking isAdded.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(layer.isAdded)
        // Exactly one close script is sent, with the action a-click and a label ending in
        // i-close+native.
        assertEquals(listOf(script("a-click", "i-close+native")), closed)
        assertEquals(emptyList<Pair<String, String?>>(), clicked)
    }

    @Test
    fun aReusedCardKeepsNeitherTheLinkNorTheTintOfItsLastItem() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The first item has a link and no icon, and the second has an icon and no link, so
        // binding the second over the first must drop the link.
        val items = listOf(LinkItem("Vendors", null, "https://www.app.test/tools/Vendors", null, null), LinkItem("Soon", null, null, R.drawable.ic_vendors, null))
        val adapter = LinkCardAdapter(items) { url, event -> clicked += url to event?.action }
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0) as LinkCardAdapter.LinkCardViewHolder
        adapter.onBindViewHolder(holder, 0)
        // The same holder is rebound to the item without a link, as happens when a card is reused.
        adapter.onBindViewHolder(holder, 1)
        // The click finds no URL left from the first item, so the listener is never called.
        holder.itemView.performClick()
        assertEquals(emptyList<Pair<String, String?>>(), clicked)
        // No colour filter from the earlier bind remains on the icon.
        assertNull(holder.binding.icon.colorFilter)
    }
}
