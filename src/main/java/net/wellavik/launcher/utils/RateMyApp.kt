package net.wellavik.launcher.utils

/**
 * Tells the app's sessions apart: a session starts with the first resume of the app's process.
 */
object RateMyApp {
    private var resumed = false

    fun isNewSession(): Boolean = !resumed

    fun onAppResumed() {
        resumed = true
    }
}
