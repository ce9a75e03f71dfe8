/*
 * Contract for a message list read by position and count, refreshed or emptied as a whole, with
 * read state marked per group id.
 */
package net.wellavik.launcher.presentation.screens.providers

import net.wellavik.launcher.presentation.screens.providers.messages.model.MessageGroup

interface MessagesView {
    fun refreshMessages()
    fun clearMessages()
    fun onCleared()
    fun getMessage(position: Int,): MessageGroup.Message
    fun getMessageCount(): Int
    fun markRead(groupId: String,)
}
