package net.wellavik.planner.ui.extensions

import kotlin.math.roundToInt

/**
 * This many dp in pixels of the device's screen, rounded to the nearest pixel.
 */
val Float.dp: Int
    get() = dpToPx(this).roundToInt()
