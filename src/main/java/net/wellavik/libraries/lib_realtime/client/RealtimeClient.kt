package net.wellavik.libraries.lib_realtime.client

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.json.JSONObject

/**
 * Hands the realtime events that come through the pusher to whoever listens to [getEvents].
 */
class RealtimeClient {
    private val events = PublishSubject.create<JSONObject>().toSerialized()

    fun getEvents(): Observable<JSONObject> = events

    /** A payload that is not a JSON object is dropped. */
    fun handleEvent(payload: String?) {
        try {
            events.onNext(JSONObject(payload ?: return))
        } catch (exception: Exception) {
            // Not a realtime event
        }
    }
}
