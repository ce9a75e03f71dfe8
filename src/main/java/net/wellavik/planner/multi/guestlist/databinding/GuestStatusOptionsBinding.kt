package net.wellavik.planner.multi.guestlist.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import net.wellavik.planner.multi.guestlist.R
import net.wellavik.planner.ui.views.bottomsheetheader.BottomSheetHeaderView

/**
 * View binding of layout guest_status_options.
 */
class GuestStatusOptionsBinding private constructor(
    val root: View,
    val header: BottomSheetHeaderView,
    val viewGuestStatusOptions: ViewGuestStatusOptionsBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): GuestStatusOptionsBinding {
            val root = inflater.inflate(R.layout.guest_status_options, parent, false)
            if (attachToParent) parent?.addView(root)
            return GuestStatusOptionsBinding(
                root,
                ViewCompat.requireViewById(root, R.id.header),
                ViewGuestStatusOptionsBinding.bind(ViewCompat.requireViewById(root, R.id.viewGuestStatusOptions))
            )
        }
    }
}
