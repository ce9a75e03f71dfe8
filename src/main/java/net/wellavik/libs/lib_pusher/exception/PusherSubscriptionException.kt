package net.wellavik.libs.lib_pusher.exception

/** A channel could not be subscribed to; the message is the channel's name. */
class PusherSubscriptionException(channel: String?) : Exception(channel)
