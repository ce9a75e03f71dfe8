package net.wellavik.planner.ui.views.connectionerror

/**
 * Told when the user asks to retry or to close a connection error.
 */
interface ConnectionErrorListener {
    fun onRefreshRequested()

    fun onCloseRequested()
}
