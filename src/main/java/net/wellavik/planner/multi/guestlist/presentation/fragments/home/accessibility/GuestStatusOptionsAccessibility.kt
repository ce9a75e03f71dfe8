/*
 * Controls which views of the guest status options sheet accessibility services can reach while
 * its title is announced. An implementer provides the binding, the views to switch and a lifecycle
 * scope, and collectViews can derive those views from the binding. setAccessibilityTitleSheet
 * calls show, hands the attendance title to delegateAccessibilityTitle, waits one second on the
 * main thread, calls reset, which only calls hide, and then focuses the attending option.
 */
package net.wellavik.planner.multi.guestlist.presentation.fragments.home.accessibility

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.wellavik.libraries.android.extensions.disableAccessibility
import net.wellavik.libraries.android.extensions.enableAccessibility
import net.wellavik.libraries.android.extensions.removeFromAccessibility
import net.wellavik.libraries.android.extensions.requestFocusToAccessibility
import net.wellavik.planner.multi.guestlist.R
import net.wellavik.planner.multi.guestlist.databinding.GuestStatusOptionsBinding
import net.wellavik.planner.ui.extensions.delegateAccessibilityTitle

interface GuestStatusOptionsAccessibility {
    val viewBinding: GuestStatusOptionsBinding?
    val accessibilityViews: List<View>
    val lifecycleScope: LifecycleCoroutineScope

    /**
     * disableAccessibility(true) goes to the root and enableAccessibility to every view in
     * accessibilityViews; a null binding leaves the root untouched.
     */
    fun show() {
        viewBinding?.root?.disableAccessibility(true)
        accessibilityViews.forEach { it.enableAccessibility() }
    }

    fun hide() {
        viewBinding?.root?.enableAccessibility()
        accessibilityViews.forEach { it.removeFromAccessibility() }
    }

    fun reset() {
        hide()
    }

    /**
     * Header first, then the attending, pending and declined rows; an empty list while viewBinding
     * is null.
     */
    fun collectViews(): List<View> =
        viewBinding
            ?.run {
                listOf(
                    header,
                    viewGuestStatusOptions.tvOptionAttending,
                    viewGuestStatusOptions.tvOptionPending,
                    viewGuestStatusOptions.tvOptionDeclined,
                )
            } ?: emptyList()

    // Announces the sheet title, then after a second restores the options and focuses the first one.
    fun BottomSheetDialogFragment.setAccessibilityTitleSheet() {
        show()
        // Fragment.getString needs the fragment attached to a context, so this must run while the
        // sheet is attached.
        val title = getString(R.string.gp_accessibility_guestlist_attendance_guests_options)
        delegateAccessibilityTitle(title)

        lifecycleScope.launch(Dispatchers.Main) {
            delay(TimeUnit.SECONDS.toMillis(1))
            reset()
            // The binding is read after the delay, so if it has been cleared by then no focus
            // request is made.
            viewBinding?.viewGuestStatusOptions?.tvOptionAttending?.requestFocusToAccessibility()
        }
    }
}
