package net.wellavik.launcher.utils

import android.app.Activity
import android.graphics.Rect
import android.util.TypedValue
import android.view.ViewTreeObserver

/**
 * Fits a screen's web view to the part of the host window left visible (the keyboard takes the
 * rest), less the app bar while it shows. It follows the host's layout until [release].
 */
class LifecycleHelper(private val callbacks: LifecycleCallbacks) {

    interface LifecycleCallbacks {
        fun isAppBarVisible(): Boolean
        fun getHostActivity(): Activity
        fun setWebViewHeight(height: Int)
    }

    private val rootView = callbacks.getHostActivity().window.decorView
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { refresh() }

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        refresh()
    }

    fun refresh() {
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        val appBarHeight = if (callbacks.isAppBarVisible()) actionBarSize() else 0
        callbacks.setWebViewHeight(visibleFrame.height() - appBarHeight)
    }

    fun release() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private fun actionBarSize(): Int {
        val activity = callbacks.getHostActivity()
        val value = TypedValue()
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)
        return TypedValue.complexToDimensionPixelSize(value.data, activity.resources.displayMetrics)
    }
}
