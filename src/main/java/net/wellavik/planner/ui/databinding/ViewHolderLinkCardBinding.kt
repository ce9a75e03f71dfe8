/*
 * Binding of one link card layout: inflate builds the card and finds its icon, title and subtitle
 * once, so whoever fills the card reaches them through fields.
 */
package net.wellavik.planner.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.planner.ui.R

/**
 * View binding of layout view_holder_link_card.
 */
class ViewHolderLinkCardBinding private constructor(
    val root: View,
    val icon: ImageView,
    val title: TextView,
    val subtitle: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewHolderLinkCardBinding {
            // Inflated against the parent for its layout params but not attached, since attaching
            // would make inflate return the parent.
            val root = inflater.inflate(R.layout.view_holder_link_card, parent, false)
            if (attachToParent) parent?.addView(root)
            return ViewHolderLinkCardBinding(
                root,
                ViewCompat.requireViewById(root, R.id.icon),
                ViewCompat.requireViewById(root, R.id.title),
                ViewCompat.requireViewById(root, R.id.subtitle)
            )
        }
    }
}
