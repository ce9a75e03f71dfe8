package net.wellavik.launcher.presentation.screens.main.inbox

/**
 * The user's replies to the inbox, from the message dialog; nothing in this part of the program
 * takes them further.
 */
class InboxManager {

    @Suppress("UNUSED_PARAMETER")
    fun sendMessage(message: String?) {}
}
