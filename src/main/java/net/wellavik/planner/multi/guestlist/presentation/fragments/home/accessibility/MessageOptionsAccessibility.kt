/*
 * Controls which views of the message options sheet accessibility services can reach around a
 * title announcement. An implementer supplies the binding, the views to switch and a lifecycle
 * scope; collectViews can build the list from the binding. setAccessibilityTitleSheet calls show,
 * passes the message-options title to delegateAccessibilityTitle, and one second later on the main
 * thread calls reset, which only calls hide, before focusing the RSVP request option.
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
import net.wellavik.planner.multi.guestlist.databinding.MessageOptionsBinding
import net.wellavik.planner.ui.extensions.delegateAccessibilityTitle

interface MessageOptionsAccessibility {
    val viewBinding: MessageOptionsBinding?
    val accessibilityViews: List<View>
    val lifecycleScope: LifecycleCoroutineScope

    /**
     * Root gets disableAccessibility(true), each listed view gets enableAccessibility; hide undoes
     * both with enableAccessibility and removeFromAccessibility.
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
     * Three views: the header and the RSVP and invitation rows; an empty list while the binding is
     * null.
     */
    fun collectViews(): List<View> =
        viewBinding?.run {
            listOf(
                header,
                viewMessageOptions.tvOptionRequestRsvp,
                viewMessageOptions.tvOptionSendInvitations,
            )
        } ?: emptyList()

    // Announces the sheet title, then after a second restores the options and focuses the first one.
    fun BottomSheetDialogFragment.setAccessibilityTitleSheet() {
        show()
        val title = getString(R.string.gp_accessibility_guestlist_message_guests_options)
        delegateAccessibilityTitle(title)
        // If the lifecycle scope is cancelled during the 1000 ms delay, reset and the focus
        // request are not run.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(TimeUnit.SECONDS.toMillis(1))
            reset()
            viewBinding?.viewMessageOptions?.tvOptionRequestRsvp?.requestFocusToAccessibility()
        }
    }
}
