package net.wellavik.launcher.presentation.base.mvvm

import androidx.lifecycle.ViewModel

/**
 * Base of the screens' view models.
 */
open class BaseViewModel : ViewModel()
