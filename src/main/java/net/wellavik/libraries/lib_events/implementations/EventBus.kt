package net.wellavik.libraries.lib_events.implementations

import androidx.lifecycle.MutableLiveData
import net.wellavik.libraries.lib_events.model.Event

/**
 * App-wide events: the JSON summaries of failed HTTP calls that the API clients post.
 */
object EventBus {
    private val events = MutableLiveData<Event<String>>()

    fun getEvents(): MutableLiveData<Event<String>> = events
}
