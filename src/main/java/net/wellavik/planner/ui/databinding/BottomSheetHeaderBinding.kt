/*
 * Binding of the bottom sheet header layout: inflate builds the view and looks up its start link,
 * end link and title once, so callers reach them through fields.
 */
package net.wellavik.planner.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.planner.ui.R

/**
 * View binding of layout bottom_sheet_header.
 */
class BottomSheetHeaderBinding private constructor(
    val root: View,
    val lnkBottomSheetStart: TextView,
    val lnkBottomSheetEnd: TextView,
    val tvBottomSheetTitle: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetHeaderBinding {
            // Inflated unattached because inflating with attachment returns the parent instead of
            // this layout's root; the root is added by hand next.
            val root = inflater.inflate(R.layout.bottom_sheet_header, parent, false)
            if (attachToParent) parent?.addView(root)
            return BottomSheetHeaderBinding(
                root,
                ViewCompat.requireViewById(root, R.id.lnkBottomSheetStart),
                ViewCompat.requireViewById(root, R.id.lnkBottomSheetEnd),
                ViewCompat.requireViewById(root, R.id.tvBottomSheetTitle)
            )
        }
    }
}
