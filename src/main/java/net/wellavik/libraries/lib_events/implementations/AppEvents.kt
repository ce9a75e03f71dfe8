/*
 * Implements both event interfaces with one MutableLiveData per event, each created once with the
 * object. Every getter therefore returns the same stream on every call, and all holders of this
 * instance post to and observe it. Each value is wrapped in Event, so when LiveData delivers the
 * last value again to a new observer, handleContent does not run it twice.
 */
package net.wellavik.libraries.lib_events.implementations

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import net.wellavik.libraries.lib_events.interfaces.Events
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_events.model.Event
import org.json.JSONArray

/**
 * One stream for each of the app's shared events.
 */
class AppEvents : SharedEvents, Events {
    /**
     * These two are public properties of the interfaces; the others are private and reached only
     * through their getters. The getters hand out the mutable stream itself, so callers both post
     * and observe through them.
     */
    override val refreshTabs = MutableLiveData<Event<Boolean>>()
    override val jsonArrayEvents = MutableLiveData<Event<JSONArray?>>()
    private val openUrl = MutableLiveData<Event<String>>()
    private val openUrlInTab = MutableLiveData<Event<Pair<String, Int>>>()
    private val openTask = MutableLiveData<Event<String>>()
    private val changeTab = MutableLiveData<Event<Int>>()
    private val changeToRsvpTab = MutableLiveData<Event<Boolean>>()
    private val refreshScreen = MutableLiveData<Event<Boolean>>()
    private val reload = MutableLiveData<Event<Boolean>>()
    private val initPlanner = MutableLiveData<Event<Boolean>>()
    private val closeModal = MutableLiveData<Event<Boolean>>()
    private val resetBottomBars = MutableLiveData<Event<Boolean>>()
    private val lockFloatingButtons = MutableLiveData<Event<Boolean>>()
    private val unlockFloatingButtons = MutableLiveData<Event<Boolean>>()
    private val notificationBar = MutableLiveData<Event<Triple<String, String, String>>>()
    private val snackBar = MutableLiveData<Event<String>>()
    private val inboxSnackBar = MutableLiveData<Event<Pair<Boolean, String>>>()
    /**
     * A stream of its own, separate from EventBus's stream of HTTP call summaries; posting to one
     * does not reach observers of the other.
     */
    private val httpCall = MutableLiveData<Event<String>>()
    private val requestLocation = MutableLiveData<Event<Boolean>>()
    private val showKeyboard = MutableLiveData<Event<Boolean>>()
    private val hideKeyboard = MutableLiveData<Event<Boolean>>()
    private val keyboardVisibility = MutableLiveData<Event<Boolean>>()
    private val eventsPermissionDenied = MutableLiveData<Event<Boolean>>()
    private val contactsPermissionDenied = MutableLiveData<Event<Boolean>>()
    /**
     * Results from other screens arrive as intents that may be null, so observers must handle a
     * null Intent.
     */
    private val selectionResult = MutableLiveData<Event<Intent?>>()
    private val editResult = MutableLiveData<Event<Intent?>>()
    private val formResult = MutableLiveData<Event<Intent?>>()

    /**
     * Each getter returns the field itself, so a value set on it reaches every observer. setValue
     * must run on the main thread; postValue works from other threads.
     */
    override fun getOpenUrl() = openUrl
    override fun getOpenUrlInTab() = openUrlInTab
    override fun getOpenTask() = openTask
    override fun getChangeTab() = changeTab
    override fun getChangeToRsvpTab() = changeToRsvpTab
    override fun getRefreshScreen() = refreshScreen
    override fun getReloadEvent() = reload
    override fun getInitPlanner() = initPlanner
    override fun getCloseModalEvent() = closeModal
    override fun getResetBottomBars() = resetBottomBars
    override fun getLockFloatingButtons() = lockFloatingButtons
    override fun getUnlockFloatingButtons() = unlockFloatingButtons
    override fun getNotificationBar() = notificationBar
    override fun getSnackBar() = snackBar
    override fun getInboxSnackBar() = inboxSnackBar
    override fun getHttpCall() = httpCall
    override fun getRequestLocation() = requestLocation
    override fun getShowKeyboard() = showKeyboard
    override fun getHideKeyboard() = hideKeyboard
    override fun getKeyboardVisibility() = keyboardVisibility
    override fun getEventsPermissionDenied() = eventsPermissionDenied
    override fun getContactsPermissionDenied() = contactsPermissionDenied
    override fun getSelectionResultEvent() = selectionResult
    override fun getEditResultEvent() = editResult
    override fun getFormResultEvent() = formResult
}
