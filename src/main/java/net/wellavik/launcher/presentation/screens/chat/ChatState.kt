package net.wellavik.launcher.presentation.screens.chat

/**
 * The message the next chat opens with.
 */
object ChatState {
    var pendingMessage: String? = null
        private set

    fun setPendingMessage(message: String) {
        pendingMessage = message
    }
}
