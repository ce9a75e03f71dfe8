package net.wellavik.planner.multi.guestlist.databinding

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.planner.multi.guestlist.R

/**
 * View binding of layout view_add_guest_options, included in the guest-list sheets.
 */
class ViewAddGuestOptionsBinding private constructor(
    val root: View,
    val tvOptionManually: TextView,
    val tvOptionImportContact: TextView,
    val tvOptionSendLink: TextView
) {
    companion object {
        fun bind(root: View) = ViewAddGuestOptionsBinding(
            root,
            ViewCompat.requireViewById(root, R.id.tvOptionManually),
            ViewCompat.requireViewById(root, R.id.tvOptionImportContact),
            ViewCompat.requireViewById(root, R.id.tvOptionSendLink)
        )
    }
}
