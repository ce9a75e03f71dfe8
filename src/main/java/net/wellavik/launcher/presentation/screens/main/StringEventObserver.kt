package net.wellavik.launcher.presentation.screens.main

import androidx.lifecycle.Observer
import net.wellavik.libraries.lib_events.model.Event

/**
 * Observer for String Event: opens the received URL, asking the user to log in first if needed.
 */
class StringEventObserver internal constructor(private val activity: MainActivity) :
  Observer<Event<String>> {

  override fun onChanged(stringEvent: Event<String>) {
    // If not logged in, the URL is opened only after the user confirms the login dialog.
    stringEvent.consume { url ->
      if (activity.viewModel.userStateView.isLoggedIn()) {
        activity.openLink(url)
      } else {
        // canceledOnTouchOutside is false, so a stray touch cannot close the dialog and lose the
        // pending URL.
        activity.showLoginDialog(
          onConfirm = {
            activity.viewModel.userStateView.update("true", true)
            activity.loginDialog.dismiss()
            activity.runOnUiThread { activity.openLink(url) }
          },
          onCancel = null,
          onDismiss = null,
          canceledOnTouchOutside = false,
        )
      }
    }
  }
}
