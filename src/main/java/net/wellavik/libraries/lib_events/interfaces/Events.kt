package net.wellavik.libraries.lib_events.interfaces

import androidx.lifecycle.MutableLiveData
import net.wellavik.libraries.lib_events.model.Event
import org.json.JSONArray

/** Data events of the app: the JSON arrays (imported contacts) the screens wait for. */
interface Events {
    val jsonArrayEvents: MutableLiveData<Event<JSONArray?>>
}
