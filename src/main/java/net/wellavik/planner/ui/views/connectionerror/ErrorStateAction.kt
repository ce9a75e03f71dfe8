package net.wellavik.planner.ui.views.connectionerror

/**
 * What a screen's connection error state does when the user asks to try again.
 */
interface ErrorStateAction {
    fun onRetry()
}
