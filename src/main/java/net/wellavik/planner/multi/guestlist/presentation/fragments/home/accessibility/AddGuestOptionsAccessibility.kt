/*
 * Controls which views of the add-guest options sheet accessibility services can reach, and times
 * a title announcement followed by focus on one option. An implementer supplies the binding, the
 * list of views to switch and a lifecycle scope; collectViews can build that list from the
 * binding. setAccessibilityTitleSheet calls show, passes the title to delegateAccessibilityTitle,
 * and one second later on the main thread calls reset before requesting focus.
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
import net.wellavik.planner.multi.guestlist.databinding.AddGuestOptionsBinding
import net.wellavik.planner.ui.extensions.delegateAccessibilityTitle

interface AddGuestOptionsAccessibility {
    val viewBinding: AddGuestOptionsBinding?
    val accessibilityViews: List<View>
    val lifecycleScope: LifecycleCoroutineScope

    /**
     * Calls disableAccessibility(true) on the root and enableAccessibility on each listed view;
     * with a null binding only the listed views are changed.
     */
    fun show() {
        viewBinding?.root?.disableAccessibility(true)
        accessibilityViews.forEach { it.enableAccessibility() }
    }

    fun hide() {
        viewBinding?.root?.enableAccessibility()
        accessibilityViews.forEach { it.removeFromAccessibility() }
    }

    /**
     * reset only delegates to hide, so the state after the delayed step in
     * setAccessibilityTitleSheet is the hide state.
     */
    fun reset() {
        hide()
    }

    /**
     * Returns the header and then the three option rows in that order, or an empty list while
     * viewBinding is null.
     */
    fun collectViews(): List<View> =
        viewBinding
            ?.run {
                listOf(
                    header,
                    viewAddGuestOptions.tvOptionManually,
                    viewAddGuestOptions.tvOptionImportContact,
                    viewAddGuestOptions.tvOptionSendLink,
                )
            } ?: emptyList()

    // Announces the sheet title, then after a second restores the options and focuses the first one.
    fun BottomSheetDialogFragment.setAccessibilityTitleSheet() {
        show()
        val title = getString(R.string.gp_accessibility_guestlist_add_guests_options)
        delegateAccessibilityTitle(title)

        lifecycleScope.launch(Dispatchers.Main) {
            // TimeUnit.SECONDS.toMillis(1) is 1000 ms; if the lifecycle scope is cancelled before
            // then, reset and the focus request never run.
            delay(TimeUnit.SECONDS.toMillis(1))
            reset()
            viewBinding?.viewAddGuestOptions?.tvOptionManually?.requestFocusToAccessibility()
        }
    }
}
