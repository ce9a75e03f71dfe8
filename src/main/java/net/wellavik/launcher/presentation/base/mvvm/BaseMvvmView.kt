package net.wellavik.launcher.presentation.base.mvvm

/**
 * A view that shows the state of its view models.
 */
interface BaseMvvmView
