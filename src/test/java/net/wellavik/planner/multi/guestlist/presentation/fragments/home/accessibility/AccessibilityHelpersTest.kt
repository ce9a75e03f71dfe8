/*
 * Three small screens defined here mix in the accessibility interfaces under test. Each test shows
 * one of them in a Robolectric FragmentActivity, with the shadow AccessibilityManager reporting
 * touch exploration on. The helpers run from onViewCreated, so showing a fragment triggers them,
 * and their delayed steps are released by advancing the main looper clock with idleFor. The tests
 * check the hide-then-focus sequence of the guest options sheet, the announce-then-focus sequence
 * of the guest form, and the content description of the task form for create and edit.
 */
package net.wellavik.planner.multi.guestlist.presentation.fragments.home.accessibility

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.time.Duration
import net.wellavik.planner.multi.checklist.presentation.fragments.managetask.ManageTaskHost
import net.wellavik.planner.multi.guestlist.R
import net.wellavik.planner.multi.guestlist.databinding.AddGuestOptionsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Supplies the binding, views and scope that setAccessibilityTitleSheet reads; accessibilityViews
 * is recomputed through collectViews on every access.
 */
class AddGuestOptionsSheet : BottomSheetDialogFragment(), AddGuestOptionsAccessibility {
    override var viewBinding: AddGuestOptionsBinding? = null
    override val accessibilityViews: List<View> get() = collectViews()
    /**
     * The helpers' delayed steps run in this scope, which is cancelled when the fragment's
     * lifecycle is destroyed.
     */
    override val lifecycleScope: LifecycleCoroutineScope get() = lifecycle.coroutineScope

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        AddGuestOptionsBinding.inflate(inflater, container, false).also { viewBinding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = setAccessibilityTitleSheet()
}

class GuestFormFragment : Fragment(), GuestListAccessibility {
    override val lifecycleScope: LifecycleCoroutineScope get() = lifecycle.coroutineScope

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext())

    /**
     * playAccessibilityTitleForm acts on the root view, which here is a bare TextView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = view.playAccessibilityTitleForm()
}

internal class ManageTaskSheet : BottomSheetDialogFragment(), ManageTaskHost {
    /**
     * Must be set before the sheet is shown, because onViewCreated passes it to setupAccessibility
     * only once.
     */
    var isEdit = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = setupAccessibility(isEdit)
}

@RunWith(RobolectricTestRunner::class)
class AccessibilityHelpersTest {

    private val accessibility =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager::class.java))
    private lateinit var screen: FragmentActivity

    @Before
    fun startWithTouchExploration() {
        // Both flags are set before the activity is built, so touch exploration is on from the
        // very first view.
        accessibility.setEnabled(true)
        accessibility.setTouchExplorationEnabled(true)
        screen = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    private fun <F : Fragment> F.shown(): F = apply {
        // A DialogFragment added with container 0 is shown as its own dialog, while other
        // fragments go into the content view.
        val container = if (this is DialogFragment) 0 else android.R.id.content
        screen.supportFragmentManager.beginTransaction().add(container, this, null).commitNow()
        // This runs only the tasks already due, not the delayed accessibility steps, which need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A fresh node info reflects the view's current accessibility focus.
     */
    private fun View.hasAccessibilityFocus() = createAccessibilityNodeInfo().isAccessibilityFocused

    @Test
    fun guestListSheetShowsOnlyItsTitleThenFocusesTheFirstOption() {
        val sheet = AddGuestOptionsSheet().shown()
        val binding = sheet.viewBinding!!
        val options = binding.viewAddGuestOptions
        // The window title of the dialog is set to the add-guests options text.
        assertEquals(
            screen.getString(R.string.gp_accessibility_guestlist_add_guests_options),
            sheet.requireDialog().window!!.attributes.title
        )
        // Right after showing, everything below the root is hidden except the send-link option,
        // which is marked yes.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, binding.root.importantForAccessibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, options.tvOptionSendLink.importantForAccessibility)
        assertFalse(options.tvOptionManually.hasAccessibilityFocus())

        // Within a second the hiding is undone: the root goes back to yes, the option to auto, and
        // focus moves to the manual option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, binding.root.importantForAccessibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, options.tvOptionSendLink.importantForAccessibility)
        assertTrue(options.tvOptionManually.hasAccessibilityFocus())
    }

    @Test
    fun formTitleIsReadThenFocused() {
        GuestFormFragment().shown()
        // Filters the events the shadow manager recorded by their type.
        fun sent(type: Int) = accessibility.sentAccessibilityEvents.filter { it.eventType == type }
        assertEquals(
            listOf(screen.getString(R.string.guest_list_form_accessibility_title)),
            sent(AccessibilityEvent.TYPE_ANNOUNCEMENT).map { it.text.joinToString() }
        )
        // The title is announced at once but not yet focused.
        assertEquals(0, sent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED).size)

        // Focus follows within two seconds and is sent once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, sent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED).size)
    }

    @Test
    fun manageTaskFormNamesItselfForCreateAndEdit() {
        val create = ManageTaskSheet().shown()
        val edit = ManageTaskSheet().apply { isEdit = true }.shown()
        assertEquals("New task form", create.requireView().contentDescription)
        assertEquals("Edit task form", edit.requireView().contentDescription)
    }
}
