package net.wellavik.launcher.presentation.core

/**
 * A screen whose content is a web page, paused and resumed with the main screen.
 */
interface WebContentScreen : NavigableScreen
