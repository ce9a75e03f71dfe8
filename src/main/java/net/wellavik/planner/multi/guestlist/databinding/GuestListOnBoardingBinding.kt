package net.wellavik.planner.multi.guestlist.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.planner.multi.guestlist.R

/**
 * View binding of layout guest_list_on_boarding.
 */
class GuestListOnBoardingBinding private constructor(
    val root: View,
    val tvTitle: TextView,
    val tvSubtitle: TextView,
    val tvHint: TextView,
    val viewAddGuestOptions: ViewAddGuestOptionsBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): GuestListOnBoardingBinding {
            val root = inflater.inflate(R.layout.guest_list_on_boarding, parent, false)
            if (attachToParent) parent?.addView(root)
            return GuestListOnBoardingBinding(
                root,
                ViewCompat.requireViewById(root, R.id.tvTitle),
                ViewCompat.requireViewById(root, R.id.tvSubtitle),
                ViewCompat.requireViewById(root, R.id.tvHint),
                ViewAddGuestOptionsBinding.bind(ViewCompat.requireViewById(root, R.id.viewAddGuestOptions))
            )
        }
    }
}
