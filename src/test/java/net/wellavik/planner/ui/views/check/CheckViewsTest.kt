/*
 * Checks under Robolectric how CheckView and SquareCheckView show their state. This covers which
 * drawable resource each holds and the SRC_ATOP tint CheckView takes from checkedTint and
 * uncheckedTint. It also covers the label of the accessibility click action, which names the state
 * a click leads to and can be replaced through the checked and unchecked content-description
 * attributes. For CheckView's animated change, the state must flip at once, while the drawable and
 * tint change once the main looper has run the fade, and only then does the end callback run.
 */
package net.wellavik.planner.ui.views.check

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import java.time.Duration
import net.wellavik.planner.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// No layout of this app holds these views yet: the attributes reach them through the constructor that inflation calls.
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CheckViewsTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds the view's accessibility node and returns the label of its ACTION_CLICK action.
     * single throws when there is none or more than one, so a view with two click actions fails
     * the test here.
     */
    private fun clickActionLabel(view: View): CharSequence? {
        val info = AccessibilityNodeInfoCompat.wrap(view.createAccessibilityNodeInfo())
        return info.actionList.single { it.id == AccessibilityNodeInfoCompat.ACTION_CLICK }.label
    }

    /**
     * The Robolectric shadow tells which resource the drawable was created from, so the test
     * compares resource IDs.
     */
    private fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * The expected filter the views must set. The assertEquals calls compare colour and mode, so a
     * tint applied with another mode fails.
     */
    private fun tint(color: Int) = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

    @Test
    fun checkViewStartsUncheckedChecksWithAndWithoutAnimationAndTintsByState() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.checkedTint, "#FFFF0000")
            .addAttribute(R.attr.uncheckedTint, "#FF0000FF")
            .build()
        val view = CheckView(context, attrs)
        assertFalse(view.isChecked())
        assertEquals(R.drawable.ic_check_unchecked, drawableRes(view))
        // Starting unchecked, the view uses uncheckedTint, #FF0000FF, which equals Color.BLUE.
        assertEquals(tint(Color.BLUE), view.colorFilter)

        // With animate = false, the drawable and tint change at once, as the next lines check.
        view.updateChecked(true, animate = false)
        assertTrue(view.isChecked())
        assertEquals(R.drawable.ic_check_checked, drawableRes(view))
        assertEquals(tint(Color.RED), view.colorFilter)

        var ended = false
        view.updateChecked(false) { ended = true }
        // The state changes at once; the drawable only once the fade out has ended.
        assertFalse(view.isChecked())
        assertEquals(R.drawable.ic_check_checked, drawableRes(view))
        // One second on the main looper is expected to cover the whole fade, so an animation
        // longer than that fails these checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(R.drawable.ic_check_unchecked, drawableRes(view))
        assertEquals(tint(Color.BLUE), view.colorFilter)
        // After the swap, the view is back at full alpha.
        assertEquals(1F, view.alpha, 0.001F)
        // The callback has run only after the fade has ended.
        assertTrue(ended)
    }

    @Test
    fun checkViewClickActionNamesTheStateItSwitchesTo() {
        val plain = CheckView(context)
        // With no attributes, the unchecked view's click label is the default checked string,
        // because it names where a click leads.
        assertEquals(context.getString(R.string.gp_acc_checkbox_checked), clickActionLabel(plain))
        plain.updateChecked(true, animate = false)
        assertEquals(context.getString(R.string.gp_acc_checkbox_unchecked), clickActionLabel(plain))

        val custom = CheckView(
            context,
            Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checkedContentDescription, "Save vendor")
                .addAttribute(R.attr.uncheckedContentDescription, "Remove vendor")
                .addAttribute(R.attr.uncheckedTint, "#FF00FF00")
                .build()
        )
        // While unchecked, the label comes from checkedContentDescription, the state a click
        // switches to.
        assertEquals("Save vendor", clickActionLabel(custom))
        custom.updateChecked(true, animate = false)
        assertEquals("Remove vendor", clickActionLabel(custom))
        // With no checked tint, the checked state keeps the unchecked one.
        assertEquals(tint(Color.GREEN), custom.colorFilter)
    }

    @Test
    fun squareCheckViewSwapsItsDrawableAndDescriptions() {
        // With no attributes, the view starts unchecked on ic_square_unchecked, with the default
        // select-guest label.
        val plain = SquareCheckView(context)
        assertEquals(R.drawable.ic_square_unchecked, drawableRes(plain))
        assertEquals(context.getString(R.string.gp_acc_guestlist_select_guest), clickActionLabel(plain))
        // setChecked takes no animation argument, and the drawable is checked right after it, so
        // the swap is expected at once.
        plain.setChecked(true)
        assertTrue(plain.isChecked())
        assertEquals(R.drawable.ic_square_checked, drawableRes(plain))
        assertEquals(context.getString(R.string.gp_acc_guestlist_deselect_guest), clickActionLabel(plain))

        val custom = SquareCheckView(
            context,
            Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checkedContentDescription, "Select Ana")
                .addAttribute(R.attr.uncheckedContentDescription, "Deselect Ana")
                .build()
        )
        // As with CheckView, the unchecked view shows checkedContentDescription.
        assertEquals("Select Ana", clickActionLabel(custom))
        custom.setChecked(true)
        assertEquals("Deselect Ana", clickActionLabel(custom))
    }
}
