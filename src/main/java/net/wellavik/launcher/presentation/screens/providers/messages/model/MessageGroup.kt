package net.wellavik.launcher.presentation.screens.providers.messages.model

/**
 * A conversation with a vendor.
 */
class MessageGroup {

    /** A message of the conversation. */
    class Message
}
