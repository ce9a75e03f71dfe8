package net.wellavik.launcher.presentation.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes a lifecycle (the app process's) and tells when it comes to the foreground (started)
 * and goes to the background (stopped).
 */
class ForegroundBackgroundListener(private val callback: Callback) : LifecycleEventObserver {

    interface Callback {
        fun onAppForeground()
        fun onAppBackground()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> callback.onAppForeground()
            Lifecycle.Event.ON_STOP -> callback.onAppBackground()
            else -> {}
        }
    }
}
