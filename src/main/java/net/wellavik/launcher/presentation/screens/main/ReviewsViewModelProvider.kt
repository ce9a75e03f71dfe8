/*
 * Lazily fetches ReviewsViewModel through Koin's getViewModel on the stored ViewModelStoreOwner,
 * applying the qualifier and parameters given at construction.
 */
package net.wellavik.launcher.presentation.screens.main

import androidx.lifecycle.ViewModelStoreOwner
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [ReviewsViewModel] from Koin.
 */
class ReviewsViewModelProvider(
  private val owner: ViewModelStoreOwner,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> ReviewsViewModel {
  /**
   * The ViewModel is kept in the owner's store, so it survives configuration changes of that
   * owner.
   */
  override fun invoke(): ReviewsViewModel =
    owner.getViewModel(ReviewsViewModel::class, qualifier, parameters)
}
