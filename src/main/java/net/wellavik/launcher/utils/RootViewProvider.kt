package net.wellavik.launcher.utils

import android.view.View
import java.lang.ref.WeakReference

/**
 * Holds the main screen's root layout once it is inflated, without keeping the screen alive.
 */
object RootViewProvider {
    private var rootView: WeakReference<View>? = null

    fun setRootView(view: View) {
        rootView = WeakReference(view)
    }
}
