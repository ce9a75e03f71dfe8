/*
 * Speaks a form title from a view and, after a pause, moves accessibility focus back onto that
 * same view, all on the main thread inside the implementer's lifecycle scope.
 */
package net.wellavik.planner.multi.guestlist.presentation.fragments.home.accessibility

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.wellavik.libraries.android.extensions.playAccessibilityText
import net.wellavik.libraries.android.extensions.requestFocusToAccessibility
import net.wellavik.planner.multi.guestlist.R

interface GuestListAccessibility {
    val lifecycleScope: LifecycleCoroutineScope

    // Reads the form title aloud, then moves the accessibility focus to this view.
    fun View.playAccessibilityTitleForm() {
        // If the view has no context nothing is launched; otherwise the 2000 ms delay separates
        // the announcement from the focus request.
        context?.let { context ->
            lifecycleScope.launch(Dispatchers.Main) {
                playAccessibilityText(context.getString(R.string.guest_list_form_accessibility_title))
                delay(TimeUnit.SECONDS.toMillis(2))
                requestFocusToAccessibility()
            }
        }
    }
}
