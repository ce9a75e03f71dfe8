/*
 * Defers resolving NavigationHelper until the function is called. The lookup goes through the
 * stored ComponentCallbacks, using Koin's get with the saved qualifier and parameters.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [NavigationHelper] from Koin.
 */
class NavigationProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> NavigationHelper {
  /**
   * A failed lookup surfaces from this call, not from the constructor.
   */
  override fun invoke(): NavigationHelper = callbacks.get<NavigationHelper>(qualifier, parameters)
}
