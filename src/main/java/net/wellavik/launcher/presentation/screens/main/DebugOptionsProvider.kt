/*
 * Turns a Koin request for DebugOptions into a plain function value. It stores the component,
 * qualifier and parameters until invoke performs the lookup.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.planner.features.debug_options.DebugOptions
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [DebugOptions] from Koin.
 */
class DebugOptionsProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> DebugOptions {
  /**
   * Koin builds the parameters when this runs, not when the provider is made.
   */
  override fun invoke(): DebugOptions = callbacks.get<DebugOptions>(qualifier, parameters)
}
