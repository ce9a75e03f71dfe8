/*
 * Handles a one-shot Boolean event. When the event is consumed, and only if MainActivity's survey
 * manager reports it is available, the survey is shown, the session manager is refreshed and the
 * prompt is recorded as shown.
 */
package net.wellavik.launcher.presentation.screens.main

import androidx.lifecycle.Observer
import net.wellavik.launcher.presentation.base.mvvm.BaseMvvmView
import net.wellavik.launcher.reviews.presentation.utils.ReviewPromptUtils
import net.wellavik.libraries.lib_events.model.Event

/**
 * Review Prompt Observer: shows the survey when one is available.
 */
class ReviewPromptObserver(
  private val baseView: BaseMvvmView,
  private val activity: MainActivity,
) : Observer<Event<Boolean>> {

  override fun onChanged(event: Event<Boolean>) {
    // The Boolean payload is ignored; only whether consume runs the block matters.
    event.consume { _ ->
      activity.surveyManager.takeIf { it.isAvailable }?.let {
        it.show()
        activity.sessionManager.refresh()
        ReviewPromptUtils.setPromptShown(true)
      }
    }
  }
}
