/*
 * Aliases for showing (VISIBLE) and hiding (GONE); only invisible keeps the hidden view's space in
 * the layout.
 */
package net.wellavik.libraries.android.extensions

import android.view.View

fun View.showView() {
    visibility = View.VISIBLE
}

fun View.hideView() {
    visibility = View.GONE
}

fun View.visible() = showView()

fun View.gone() = hideView()

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visibleIf(condition: Boolean) = visibleOrGone(condition)

fun View.show() = visible()

fun View.hide() = gone()
