package net.wellavik.launcher.utils

import kotlin.math.roundToInt
import net.wellavik.planner.ui.extensions.dpToPx as dpToPixels

object DisplayUtils {
    fun dpToPx(dp: Float): Int = dpToPixels(dp).roundToInt()
}
