package net.wellavik.launcher.presentation.screens.main.viewmodel

/**
 * Injected into the main view model, which calls no member of it.
 */
class MainViewModelHelper
