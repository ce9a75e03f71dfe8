package net.wellavik.planner.multi.guestlist.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import net.wellavik.planner.multi.guestlist.R
import net.wellavik.planner.ui.views.bottomsheetheader.BottomSheetHeaderView

/**
 * View binding of layout message_options.
 */
class MessageOptionsBinding private constructor(
    val root: View,
    val header: BottomSheetHeaderView,
    val viewMessageOptions: ViewMessageOptionsBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MessageOptionsBinding {
            val root = inflater.inflate(R.layout.message_options, parent, false)
            if (attachToParent) parent?.addView(root)
            return MessageOptionsBinding(
                root,
                ViewCompat.requireViewById(root, R.id.header),
                ViewMessageOptionsBinding.bind(ViewCompat.requireViewById(root, R.id.viewMessageOptions))
            )
        }
    }
}
