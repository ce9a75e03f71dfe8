package net.wellavik.planner.multi.guestlist.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import net.wellavik.planner.multi.guestlist.R
import net.wellavik.planner.ui.views.bottomsheetheader.BottomSheetHeaderView

/**
 * View binding of layout add_guest_options.
 */
class AddGuestOptionsBinding private constructor(
    val root: View,
    val header: BottomSheetHeaderView,
    val viewAddGuestOptions: ViewAddGuestOptionsBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AddGuestOptionsBinding {
            val root = inflater.inflate(R.layout.add_guest_options, parent, false)
            if (attachToParent) parent?.addView(root)
            return AddGuestOptionsBinding(
                root,
                ViewCompat.requireViewById(root, R.id.header),
                ViewAddGuestOptionsBinding.bind(ViewCompat.requireViewById(root, R.id.viewAddGuestOptions))
            )
        }
    }
}
