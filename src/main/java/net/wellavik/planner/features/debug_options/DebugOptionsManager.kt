package net.wellavik.planner.features.debug_options

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * In a debuggable build, labels the screen with the backend domain it talks to (the App$Domain
 * setting); in other builds it does nothing.
 */
class DebugOptionsManager : DebugOptions {
    private var label: TextView? = null

    override fun attach(activity: Activity, layoutInflater: LayoutInflater) {
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        label = TextView(activity).also {
            it.text = EnvironmentUrls.domain
            content.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
    }

    override fun detach() {
        label?.let { (it.parent as? ViewGroup)?.removeView(it) }
        label = null
    }
}
