package net.wellavik.launcher.presentation.screens.main.chat

import net.wellavik.launcher.commons.legacycode.managers.chat.ChatConfig

/**
 * The chat entry of the main screen: the chat head, its message bubble and its unread badge.
 */
interface ChatView {
    /** Shows the chat head; a non-null [payload] is what the chat opens with. */
    fun open(payload: String? = null)

    fun configure(state: String, layout: ChatConfig.ChatLayout?, delay: Int, message: String?)

    fun showMessage(title: String, delay: Int, count: Int)

    fun setUnreadMessages(count: Int)

    fun setPayload(payload: String)

    fun shouldShowTabs(): Boolean

    fun isChatOpen(): Boolean

    fun setAnimationDuration(duration: Int)

    fun hide()

    fun reset()
}
