package net.wellavik.libraries.android.extensions

import android.view.View

fun View.showView() {
    visibility = View.VISIBLE
}

fun View.hideView() {
    visibility = View.GONE
}

fun View.show() = showView()

fun View.hide() = hideView()
