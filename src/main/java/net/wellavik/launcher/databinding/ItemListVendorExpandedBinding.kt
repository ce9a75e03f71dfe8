/*
 * Gives typed access to an expanded vendor list item's views: its photo pager, heart check, name
 * and location. Each is looked up once by id when inflate builds the item.
 */
package net.wellavik.launcher.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import net.wellavik.launcher.R
import net.wellavik.planner.ui.views.check.CheckView

/**
 * View binding of layout item_list_vendor_expanded.
 */
class ItemListVendorExpandedBinding private constructor(
    val root: View,
    val photos: ViewPager,
    val heart: CheckView,
    val name: TextView,
    val location: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemListVendorExpandedBinding {
            // It inflates unattached so root is the item's own view. When asked, the view is added
            // to parent afterward, and a null parent just skips that step.
            val root = inflater.inflate(R.layout.item_list_vendor_expanded, parent, false)
            if (attachToParent) parent?.addView(root)
            return ItemListVendorExpandedBinding(
                root,
                ViewCompat.requireViewById(root, R.id.photos),
                ViewCompat.requireViewById(root, R.id.heart),
                ViewCompat.requireViewById(root, R.id.name),
                ViewCompat.requireViewById(root, R.id.location)
            )
        }
    }
}
