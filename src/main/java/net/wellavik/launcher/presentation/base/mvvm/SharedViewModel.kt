package net.wellavik.launcher.presentation.base.mvvm

import android.content.Intent
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.libraries.lib_events.model.Event

/**
 * The main activity's state, shared by the activity, its view model and its screens: each screen
 * posts what it needs from the main screen here, and the activity observes it.
 */
class SharedViewModel : ViewModel(), MenuStateHolder {

    override val displayTasks = MutableLiveData<Boolean>()
    override val selectedTabPosition = MutableLiveData<Int>()
    override val authGatewayEvents = MutableLiveData<Event<Pair<Boolean, AuthJsGatewayData?>>>()
    override val connectionEvents = MutableLiveData<Event<Boolean>>()

    /** The auth gateway answers that carry data: the activity starts the sign-in with them. */
    private val authRequest = MediatorLiveData<Event<Pair<Boolean, AuthJsGatewayData>>>().apply {
        addSource(authGatewayEvents) { event ->
            val (success, data) = event.peekContent()
            if (data != null) value = Event(Pair(success, data))
        }
    }

    private val openUrl = MutableLiveData<Event<String>>()
    private val tabSelected = MutableLiveData<Int>()
    private val showLogin = MutableLiveData<Event<Boolean>>()
    private val showCancelableLogin = MutableLiveData<Event<Boolean>>()
    private val indefiniteSnackBarMessage = MutableLiveData<String>()
    private val bottomSheetState = MutableLiveData<Int>()
    private val notificationBarData = MutableLiveData<Triple<String, String, String>>()
    private val resetBottomBars = MutableLiveData<Event<Boolean>>()
    private val notificationBarVisibility = MutableLiveData<Event<Boolean>>()
    private val openTask = MutableLiveData<String>()
    private val openSection = MutableLiveData<Event<Pair<String, Boolean>>>()
    private val openVendor = MutableLiveData<Event<Pair<String, Int>>>()
    private val tabChange = MutableLiveData<Event<Int>>()
    private val openProvidersHome = MutableLiveData<Event<Boolean>>()
    private val openProviders = MutableLiveData<Event<Boolean>>()
    private val trackScreen = MutableLiveData<String>()
    private val trackEvent = MutableLiveData<String>()
    private val logEvent = MutableLiveData<Triple<String, String, String>>()
    private val survey = MutableLiveData<Event<String>>()
    private val requestReview = MutableLiveData<Event<Boolean>>()
    private val reviewFeedback = MutableLiveData<Event<Boolean>>()
    private val loginStateChanged = MutableLiveData<Boolean>()
    private val imagePicked = MutableLiveData<Event<Pair<Intent?, Any>>>()
    private val permissionDenied = MutableLiveData<Event<Int>>()
    private val countdown = MutableLiveData<Any?>()
    private val rootsResult = MutableLiveData<Boolean>()
    private val unreadMessages = MutableLiveData<Int?>()

    /** Seeds [getConnectionStatusEvent] with the network state found at the start. */
    fun setNetworkAvailable(available: Boolean) {
        connectionEvents.value = Event(available)
    }

    fun getConnectionStatusEvent(): MutableLiveData<Event<Boolean>> = connectionEvents

    fun getSelectedTabBarIndex(): MutableLiveData<Int> = selectedTabPosition

    fun getAuthRequestEvent(): MediatorLiveData<Event<Pair<Boolean, AuthJsGatewayData>>> = authRequest

    fun getOpenUrlEvent() = openUrl

    fun getTabSelectedEvent() = tabSelected

    fun getShowLoginEvent() = showLogin

    fun getShowCancelableLoginEvent() = showCancelableLogin

    fun getIndefiniteSnackBarMessage() = indefiniteSnackBarMessage

    /** The state of the bottom sheet shown over the main screen (BottomSheetBehavior's STATE_*). */
    fun getBottomSheetState() = bottomSheetState

    /** Message, action and type of the notification bar to show. */
    fun getNotificationBarData() = notificationBarData

    fun getResetBottomBarsEvent() = resetBottomBars

    /** true hides the notification bar, false shows it again. */
    fun getNotificationBarVisibilityEvent() = notificationBarVisibility

    fun getOpenTaskEvent() = openTask

    fun getOpenSectionEvent() = openSection

    fun getOpenVendorEvent() = openVendor

    fun getTabChangeEvent() = tabChange

    fun getOpenProvidersHomeEvent() = openProvidersHome

    fun getOpenProvidersEvent() = openProviders

    fun getTrackScreenEvent() = trackScreen

    fun getTrackEvent() = trackEvent

    /** Name, first and second value of an analytics event to log. */
    fun getLogEvent() = logEvent

    fun getSurveyEvent() = survey

    fun getRequestReviewEvent() = requestReview

    fun getReviewFeedbackEvent() = reviewFeedback

    fun getLoginStateChanged() = loginStateChanged

    /** A picked image's result and the image it is for. */
    fun getImagePickedEvent() = imagePicked

    /** The request code of a permission request the user denied. */
    fun getPermissionDeniedEvent() = permissionDenied

    fun getCountdown() = countdown

    /** Whether the app a tools link points to could be opened. */
    fun getRootsResult() = rootsResult

    fun getUnreadMessages() = unreadMessages
}
