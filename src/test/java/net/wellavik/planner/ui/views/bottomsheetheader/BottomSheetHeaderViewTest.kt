/*
 * Checks, under Robolectric, that BottomSheetHeaderView reads its title and action settings from
 * XML attributes, hides an action whose text is empty, and passes a click on each action to its
 * own callback. Both tests take the header from an inflated AddGuestOptions layout, whose title is
 * expected to be the guest_list_add_guests string. The first test also builds a header from a
 * hand-made attribute set.
 */
package net.wellavik.planner.ui.views.bottomsheetheader

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import net.wellavik.planner.multi.guestlist.databinding.AddGuestOptionsBinding
import net.wellavik.planner.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BottomSheetHeaderViewTest {

    /**
     * setup() takes the activity through create, start and resume, so its layoutInflater can
     * inflate the layouts the tests use.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * requireViewById throws when the ID is missing, so a layout that loses an action fails here
     * rather than with a null further on.
     */
    private fun BottomSheetHeaderView.start() = requireViewById<TextView>(R.id.lnkBottomSheetStart)
    private fun BottomSheetHeaderView.end() = requireViewById<TextView>(R.id.lnkBottomSheetEnd)

    @Test
    fun headerReadsItsAttributesAndHidesActionsWithoutText() {
        val header = AddGuestOptionsBinding.inflate(activity.layoutInflater, null, false).header
        assertEquals(activity.getString(R.string.guest_list_add_guests), header.title)
        // No action text is set on this header, so both actions are expected to be GONE.
        assertEquals(View.GONE, header.start().visibility)
        assertEquals(View.GONE, header.end().visibility)

        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.title, "Guests")
            .addAttribute(R.attr.startActionText, "Cancel")
            .addAttribute(R.attr.startActionEnabled, "false")
            .addAttribute(R.attr.endActionText, "Save")
            .addAttribute(R.attr.endActionBold, "false")
            .build()
        // The two-argument constructor is the one inflation calls, so this attribute set takes the
        // place of XML.
        val custom = BottomSheetHeaderView(activity, attrs)
        assertEquals("Guests", custom.title)
        assertEquals(View.VISIBLE, custom.start().visibility)
        assertFalse(custom.startActionEnabled)
        // No startActionBold attribute is given, so bold is the start action's default;
        // endActionBold "false" makes the end action NORMAL on the next line.
        assertEquals(Typeface.BOLD, custom.start().typeface.style)
        assertEquals(Typeface.NORMAL, custom.end().typeface.style)

        // Visibility follows the text property after construction too, not only the attributes
        // read at construction.
        custom.endActionText = ""
        assertEquals(View.GONE, custom.end().visibility)
    }

    @Test
    fun actionsCallTheirCallbacks() {
        val header = AddGuestOptionsBinding.inflate(activity.layoutInflater, null, false).header
        val calls = mutableListOf<String>()
        header.startActionText = "Cancel"
        header.endActionText = "Save"
        header.onStartActionClick = { calls += "start" }
        header.onEndActionClick = { calls += "end" }
        header.start().performClick()
        header.end().performClick()
        // The order of the list shows that each click reached its own callback once.
        assertEquals(listOf("start", "end"), calls)
    }
}
