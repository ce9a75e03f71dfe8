package net.wellavik.libs.lib_pusher.model

/** A "lead" event: the user's unread count changed, with a notification about it. */
class PusherSubscriptionEventLead(channel: String, val data: Data) : PusherSubscriptionEvent(channel) {

    /** [type] "newLead" or "leadRead" is about a lead; [ownerId] is whose count it is. */
    class Data(
        val count: Int = 0,
        val ownerId: String = "",
        val title: String? = null,
        val message: String? = null,
        val url: String? = null,
        val type: String? = null,
    )
}
