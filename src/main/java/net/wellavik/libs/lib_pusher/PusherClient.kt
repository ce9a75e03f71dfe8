package net.wellavik.libs.lib_pusher

import com.google.gson.Gson
import io.reactivex.Observable
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatConfig
import net.wellavik.libs.lib_pusher.exception.PusherSubscriptionException
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEvent
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventChat
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventLead
import net.wellavik.libs.lib_pusher.model.RealtimePusherEvent
import org.json.JSONObject

/**
 * The events of pusher channels, over [appPusher]'s connection: "chat" and "lead" events are
 * typed, any other is passed on as a [RealtimePusherEvent].
 */
class PusherClient(private val appPusher: AppPusher) {

    /**
     * The events of [channel] from now on. It fails with [PusherSubscriptionException] when the
     * channel is missing, refused or its connection fails.
     */
    fun subscribeToChannel(channel: String?): Observable<PusherSubscriptionEvent> {
        if (channel.isNullOrEmpty()) {
            return Observable.error(PusherSubscriptionException(channel))
        }
        return Observable.create { emitter ->
            val disposable = appPusher.getMessages()
                .filter { it.optString("channel") == channel }
                .subscribe { message ->
                    when (val event = message.optString("event")) {
                        "pusher_internal:subscription_succeeded" -> Unit
                        "pusher:error", "pusher:subscription_error" ->
                            emitter.tryOnError(PusherSubscriptionException(channel))
                        else -> emitter.onNext(toEvent(channel, event, data(message)))
                    }
                }
            emitter.setDisposable(disposable)
            appPusher.subscribe(channel)
        }
    }

    fun listen(channel: String?): Observable<PusherSubscriptionEvent> = subscribeToChannel(channel)

    fun reconnect() {
        appPusher.disconnect()
        appPusher.connect()
    }

    // Pusher sends data as JSON text; an object is taken too
    private fun data(message: JSONObject): String? = message.opt("data")?.toString()

    private fun toEvent(channel: String, event: String, data: String?): PusherSubscriptionEvent = when (event) {
        "chat" -> PusherSubscriptionEventChat(channel, gson.fromJson(data, ChatConfig.ChatSettings::class.java) ?: ChatConfig.ChatSettings())
        "lead" -> PusherSubscriptionEventLead(channel, gson.fromJson(data, PusherSubscriptionEventLead.Data::class.java) ?: PusherSubscriptionEventLead.Data())
        else -> RealtimePusherEvent(channel, event, data)
    }

    private companion object {
        val gson = Gson()
    }
}
