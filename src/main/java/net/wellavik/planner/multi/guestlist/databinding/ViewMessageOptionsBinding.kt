/*
 * Holds an inflated message-options view and its two option text views, found once by id.
 */
package net.wellavik.planner.multi.guestlist.databinding

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.planner.multi.guestlist.R

/**
 * View binding of layout view_message_options, included in the guest-list sheets.
 */
class ViewMessageOptionsBinding private constructor(
    val root: View,
    val tvOptionRequestRsvp: TextView,
    val tvOptionSendInvitations: TextView
) {
    companion object {
        /**
         * Each lookup throws if its id is absent under root; bind is the only way to construct
         * one.
         */
        fun bind(root: View) = ViewMessageOptionsBinding(
            root,
            ViewCompat.requireViewById(root, R.id.tvOptionRequestRsvp),
            ViewCompat.requireViewById(root, R.id.tvOptionSendInvitations)
        )
    }
}
