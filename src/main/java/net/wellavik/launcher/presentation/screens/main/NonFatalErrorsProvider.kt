/*
 * Returns the ApiErrorReporter from Koin each time it is invoked. The class keeps no instance,
 * only the component, qualifier and parameters the lookup needs.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.launcher.tracking.nonfatalerrors.ApiErrorReporter
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [ApiErrorReporter] from Koin.
 */
class NonFatalErrorsProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> ApiErrorReporter {
  /**
   * Whether callers get one shared reporter depends on the Koin definition.
   */
  override fun invoke(): ApiErrorReporter =
    callbacks.get<ApiErrorReporter>(qualifier, parameters)
}
