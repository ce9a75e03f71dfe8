/*
 * Holds an inflated status-options view with its three option text views, found once by id for
 * typed access.
 */
package net.wellavik.planner.multi.guestlist.databinding

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.planner.multi.guestlist.R

/**
 * View binding of layout view_guest_status_options, included in the guest-list sheets.
 */
class ViewGuestStatusOptionsBinding private constructor(
    val root: View,
    val tvOptionAttending: TextView,
    val tvOptionPending: TextView,
    val tvOptionDeclined: TextView
) {
    companion object {
        /**
         * requireViewById throws when an id is missing under root, so a mismatched layout fails
         * here.
         */
        fun bind(root: View) = ViewGuestStatusOptionsBinding(
            root,
            ViewCompat.requireViewById(root, R.id.tvOptionAttending),
            ViewCompat.requireViewById(root, R.id.tvOptionPending),
            ViewCompat.requireViewById(root, R.id.tvOptionDeclined)
        )
    }
}
