/*
 * Binding of the links layer layout: inflate builds the view and finds its close icon, title,
 * subtitle and links list once, so the holder reaches them through fields.
 */
package net.wellavik.planner.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import net.wellavik.planner.ui.R

/**
 * View binding of layout fragment_links_layer.
 */
class FragmentLinksLayerBinding private constructor(
    val root: View,
    val closeLayer: ImageView,
    val layerTitle: TextView,
    val layerSubtitle: TextView,
    val linksList: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLinksLayerBinding {
            val root = inflater.inflate(R.layout.fragment_links_layer, parent, false)
            // With a null parent nothing is attached even when attachment is asked for; the root
            // is still returned.
            if (attachToParent) parent?.addView(root)
            // requireViewById throws if the layout lacks any of these ids, so a renamed view fails
            // here, at inflation, rather than later.
            return FragmentLinksLayerBinding(
                root,
                ViewCompat.requireViewById(root, R.id.closeLayer),
                ViewCompat.requireViewById(root, R.id.layerTitle),
                ViewCompat.requireViewById(root, R.id.layerSubtitle),
                ViewCompat.requireViewById(root, R.id.linksList)
            )
        }
    }
}
