/*
 * Hiding uses GONE rather than INVISIBLE, so a hidden view takes no room; ViewUtils only forwards
 * to it.
 */
package net.wellavik.libraries.android.extensions

import android.view.View

fun View.visibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

object ViewUtils {
    fun show(view: View) = view.visibleOrGone(true)

    fun hide(view: View) = view.visibleOrGone(false)

    fun setVisible(view: View, visible: Boolean) = view.visibleOrGone(visible)
}
