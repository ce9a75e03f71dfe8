package net.wellavik.libraries.lib_events.implementations

import androidx.lifecycle.MutableLiveData
import net.wellavik.libraries.lib_events.model.Event

/**
 * The JSON summaries of the failed HTTP calls that the API clients post to [EventBus].
 */
object HttpCallEvents {
    fun getHttpCalls(): MutableLiveData<Event<String>> = EventBus.getEvents()
}
