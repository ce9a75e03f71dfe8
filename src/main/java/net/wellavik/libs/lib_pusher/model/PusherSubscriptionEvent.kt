package net.wellavik.libs.lib_pusher.model

/** An event received on a subscribed pusher channel. */
sealed class PusherSubscriptionEvent(val channel: String)
