/*
 * Declares, for each event, the stream it travels on and fixes its payload type. An implementation
 * such as AppEvents must return the same instance on every call; otherwise a poster and an
 * observer would end up on different streams.
 */
package net.wellavik.libraries.lib_events.interfaces

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import net.wellavik.libraries.lib_events.model.Event

/**
 * The events the app's screens post to the main screen and to each other.
 */
interface SharedEvents {
    /**
     * The only property in the interface; every other stream is reached through a getter.
     */
    val refreshTabs: MutableLiveData<Event<Boolean>>

    fun getOpenUrl(): MutableLiveData<Event<String>>

    /**
     * Carries a URL and an Int together, so both arrive in one event.
     */
    fun getOpenUrlInTab(): MutableLiveData<Event<Pair<String, Int>>>

    fun getOpenTask(): MutableLiveData<Event<String>>

    fun getChangeTab(): MutableLiveData<Event<Int>>

    fun getChangeToRsvpTab(): MutableLiveData<Event<Boolean>>

    fun getRefreshScreen(): MutableLiveData<Event<Boolean>>

    fun getReloadEvent(): MutableLiveData<Event<Boolean>>

    fun getInitPlanner(): MutableLiveData<Event<Boolean>>

    fun getCloseModalEvent(): MutableLiveData<Event<Boolean>>

    fun getResetBottomBars(): MutableLiveData<Event<Boolean>>

    fun getLockFloatingButtons(): MutableLiveData<Event<Boolean>>

    fun getUnlockFloatingButtons(): MutableLiveData<Event<Boolean>>

    fun getNotificationBar(): MutableLiveData<Event<Triple<String, String, String>>>

    fun getSnackBar(): MutableLiveData<Event<String>>

    fun getInboxSnackBar(): MutableLiveData<Event<Pair<Boolean, String>>>

    fun getHttpCall(): MutableLiveData<Event<String>>

    fun getRequestLocation(): MutableLiveData<Event<Boolean>>

    fun getShowKeyboard(): MutableLiveData<Event<Boolean>>

    fun getHideKeyboard(): MutableLiveData<Event<Boolean>>

    fun getKeyboardVisibility(): MutableLiveData<Event<Boolean>>

    fun getEventsPermissionDenied(): MutableLiveData<Event<Boolean>>

    fun getContactsPermissionDenied(): MutableLiveData<Event<Boolean>>

    /**
     * These three result streams carry a nullable Intent, so a result with no data can be posted
     * as null.
     */
    fun getSelectionResultEvent(): MutableLiveData<Event<Intent?>>

    fun getEditResultEvent(): MutableLiveData<Event<Intent?>>

    fun getFormResultEvent(): MutableLiveData<Event<Intent?>>
}
