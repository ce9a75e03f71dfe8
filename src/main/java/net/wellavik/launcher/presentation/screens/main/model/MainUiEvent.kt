package net.wellavik.launcher.presentation.screens.main.model

/** Events the main view model reports to its screen. */
sealed class MainUiEvent {
    /** The consent script was handed to the tracking. */
    object ConsentUpdated : MainUiEvent()
}
