/*
 * Gives typed access to one page of a vendor's photo pager: the image, and lastContainer with its
 * text and icon. Each is looked up by id once in inflate.
 */
package net.wellavik.launcher.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.launcher.R

/**
 * View binding of layout item_vendor_photo_pager.
 */
class ItemVendorPhotoPagerBinding private constructor(
    val root: View,
    val image: ImageView,
    val lastContainer: View,
    val lastText: TextView,
    val lastIcon: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemVendorPhotoPagerBinding {
            val root = inflater.inflate(R.layout.item_vendor_photo_pager, parent, false)
            if (attachToParent) parent?.addView(root)
            // Any id missing from the layout makes requireViewById throw here, before a partial
            // binding can exist.
            return ItemVendorPhotoPagerBinding(
                root,
                ViewCompat.requireViewById(root, R.id.image),
                ViewCompat.requireViewById(root, R.id.lastContainer),
                ViewCompat.requireViewById(root, R.id.lastText),
                ViewCompat.requireViewById(root, R.id.lastIcon)
            )
        }
    }
}
