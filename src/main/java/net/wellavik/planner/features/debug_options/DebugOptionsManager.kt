package net.wellavik.planner.features.debug_options

import android.app.Activity
import android.view.LayoutInflater

/**
 * The debug tools over the main screen: this part of the program has none, so attaching and
 * detaching do nothing.
 */
class DebugOptionsManager : DebugOptions {

    override fun attach(activity: Activity, layoutInflater: LayoutInflater) {}

    override fun detach() {}
}
