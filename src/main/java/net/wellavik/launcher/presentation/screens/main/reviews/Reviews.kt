package net.wellavik.launcher.presentation.screens.main.reviews

/** The reviews part the main view model is given (the main screen itself). */
interface Reviews : ReviewsView
