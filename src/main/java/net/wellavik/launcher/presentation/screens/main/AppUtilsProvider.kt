/*
 * Wraps a Koin lookup as a zero-argument function that returns AppUtils, so callers can put off
 * resolution until they first need the object.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.launcher.utils.AppUtils
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [AppUtils] from Koin.
 */
class AppUtilsProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> AppUtils {
  /**
   * Nothing is resolved until this runs, so a missing definition fails here, not at construction.
   */
  override fun invoke(): AppUtils = callbacks.get<AppUtils>(qualifier, parameters)
}
