package net.wellavik.launcher.presentation.screens.main.model

/** States of the main screen that its activity acts on. */
sealed class MainViewState {
    /** The connection is back: the web views reload. */
    object ConnectionRecovered : MainViewState()
}
