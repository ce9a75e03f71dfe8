package net.wellavik.planner.features.reviews.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.libraries.lib_session.interfaces.SessionManager

/**
 * Decides when to ask the user for a review: once the sessions counted reach the remote-config
 * count, once per app version. A review or survey shown starts the count again.
 */
class ReviewsViewModel(
    private val storage: ReviewsStorage,
    private val sessionManager: SessionManager,
) : ViewModel() {

    private val reviewPrompt = MutableLiveData<Event<Boolean>>()

    /** Posts a prompt event when a new session makes the prompt due. */
    fun getReviewPrompt(): LiveData<Event<Boolean>> = reviewPrompt

    fun shouldShowPrompt(storage: ReviewsStorage = this.storage): Boolean =
        storage.isPromptDue(sessionManager.getSessionCount())

    fun onNewSession() {
        if (shouldShowPrompt()) {
            reviewPrompt.value = Event(true)
        }
    }

    fun onSurveyShown() = onPromptShown()

    fun onReviewRequested() = onPromptShown()

    private fun onPromptShown() {
        storage.setPromptShown()
        sessionManager.refresh()
    }
}
