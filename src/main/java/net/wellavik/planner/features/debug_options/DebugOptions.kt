package net.wellavik.planner.features.debug_options

import android.app.Activity
import android.view.LayoutInflater

/** Debug tools shown over a screen of a debuggable build. */
interface DebugOptions {
    fun attach(activity: Activity, layoutInflater: LayoutInflater)

    fun detach()
}
