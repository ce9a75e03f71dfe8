/*
 * Forwards layout passes of the given FrameLayout to MainActivity. On every layout change it
 * passes the layout's current height to isPanelHeightChanged, and it calls onPanelHeightChanged
 * only when that returns true.
 */
package net.wellavik.launcher.presentation.screens.main

import android.view.View
import android.view.View.OnLayoutChangeListener
import android.widget.FrameLayout

/**
 * Notifies the activity when the height of [layout] changes.
 */
class HeightChangeListener(private val layout: FrameLayout, private val activity: MainActivity) :
  OnLayoutChangeListener {

  override fun onLayoutChange(
    v: View?,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int,
  ) {
    // The old and new bounds arguments are ignored; the height is read from layout, not from v.
    if (activity.isPanelHeightChanged(layout.height)) {
      activity.onPanelHeightChanged()
    }
  }
}
