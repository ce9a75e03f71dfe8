/*
 * Controls which parts of the guest list onboarding sheet accessibility services can reach while
 * its title is announced. Implementers supply the binding, the views to switch and a lifecycle
 * scope. setAccessibilityTitleSheet runs show, passes the onboarding title to
 * delegateAccessibilityTitle, then after a delay on the main thread runs reset and requests focus
 * on the hint.
 */
package net.wellavik.planner.multi.guestlist.presentation.fragments.home.accessibility

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.wellavik.libraries.android.extensions.disableAccessibility
import net.wellavik.libraries.android.extensions.enableAccessibility
import net.wellavik.libraries.android.extensions.removeFromAccessibility
import net.wellavik.libraries.android.extensions.requestFocusToAccessibility
import net.wellavik.planner.multi.guestlist.R
import net.wellavik.planner.multi.guestlist.databinding.GuestListOnBoardingBinding
import net.wellavik.planner.ui.extensions.delegateAccessibilityTitle

interface GuestListOnBoardingAccessibility {
    val viewBinding: GuestListOnBoardingBinding?
    val accessibilityViews: List<View>
    val lifecycleScope: LifecycleCoroutineScope

    /**
     * The root gets disableAccessibility(true) and each listed view gets enableAccessibility; hide
     * reverses both with enableAccessibility on the root and removeFromAccessibility on each view.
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
     * Six views: title, subtitle, hint and the three add-guest option rows; empty when the binding
     * is null.
     */
    fun collectViews(): List<View> =
        viewBinding
            ?.run {
                listOf(
                    tvTitle,
                    tvSubtitle,
                    tvHint,
                    viewAddGuestOptions.tvOptionManually,
                    viewAddGuestOptions.tvOptionImportContact,
                    viewAddGuestOptions.tvOptionSendLink,
                )
            } ?: emptyList()

    // Announces the sheet title, then after a second restores the content and focuses the hint.
    fun BottomSheetDialogFragment.setAccessibilityTitleSheet() {
        show()
        val title = getString(R.string.guest_list_onboarding_title)
        delegateAccessibilityTitle(title)

        lifecycleScope.launch(Dispatchers.Main) {
            // The one-second pause is written here as the literal 1000 ms. The binding is read
            // again after the pause, so if it is null by then the focus request is skipped.
            delay(1000)
            reset()
            viewBinding?.tvHint?.requestFocusToAccessibility()
        }
    }
}
