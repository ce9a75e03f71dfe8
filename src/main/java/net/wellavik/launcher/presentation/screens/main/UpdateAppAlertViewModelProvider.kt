/*
 * Resolves UpdateAppAlertViewModel from Koin on demand, as a ViewModel of the given owner. It
 * keeps the owner, qualifier and parameters until invoke.
 */
package net.wellavik.launcher.presentation.screens.main

import androidx.lifecycle.ViewModelStoreOwner
import net.wellavik.launcher.presentation.screens.main.updateappalert.UpdateAppAlertViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [UpdateAppAlertViewModel] from Koin.
 */
class UpdateAppAlertViewModelProvider(
  private val owner: ViewModelStoreOwner,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> UpdateAppAlertViewModel {
  /**
   * Calls on the same owner with the same qualifier reuse the ViewModel already in that owner's
   * ViewModelStore instead of building another.
   */
  override fun invoke(): UpdateAppAlertViewModel =
    owner.getViewModel(UpdateAppAlertViewModel::class, qualifier, parameters)
}
