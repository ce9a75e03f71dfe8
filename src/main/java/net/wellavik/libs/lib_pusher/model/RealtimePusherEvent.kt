package net.wellavik.libs.lib_pusher.model

/** Any other event: its name and its data as JSON text, for the realtime client. */
class RealtimePusherEvent(channel: String, val name: String, val payload: String?) : PusherSubscriptionEvent(channel)
