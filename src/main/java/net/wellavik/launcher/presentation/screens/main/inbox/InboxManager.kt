package net.wellavik.launcher.presentation.screens.main.inbox

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import net.wellavik.libraries.lib_events.model.Event

/**
 * The user's replies to the inbox, handed on to whoever shows the inbox.
 */
class InboxManager {
    private val sentMessages = MutableLiveData<Event<String>>()

    fun getSentMessages(): LiveData<Event<String>> = sentMessages

    /** A blank or null message is not sent. */
    fun sendMessage(message: String?) {
        if (!message.isNullOrBlank()) {
            sentMessages.postValue(Event(message))
        }
    }
}
