package net.wellavik.libs.lib_pusher.model

import net.wellavik.launcher.commons.legacycode.managers.chat.ChatConfig

/** A "chat" event: a chat message to show, its title, delay and unread count. */
class PusherSubscriptionEventChat(channel: String, val conversation: ChatConfig.ChatSettings) :
    PusherSubscriptionEvent(channel)
