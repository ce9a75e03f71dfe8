/*
 * Produces the MainViewModel on demand by asking Koin for a ViewModel bound to the given
 * ViewModelStoreOwner, with the captured qualifier and parameters.
 */
package net.wellavik.launcher.presentation.screens.main

import androidx.lifecycle.ViewModelStoreOwner
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [MainViewModel] from Koin.
 */
class MainViewModelProvider(
  private val owner: ViewModelStoreOwner,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> MainViewModel {
  /**
   * The instance lives in the owner's ViewModelStore, so later calls on the same owner return the
   * stored one.
   */
  override fun invoke(): MainViewModel =
    owner.getViewModel(MainViewModel::class, qualifier, parameters)
}
