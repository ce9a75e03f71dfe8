package net.wellavik.planner.ui.extensions

import android.content.res.Resources

/**
 * This many dp in pixels of the device's screen, rounded to the nearest pixel.
 */
val Float.dp: Int
    get() = Math.round(this * Resources.getSystem().displayMetrics.density)
