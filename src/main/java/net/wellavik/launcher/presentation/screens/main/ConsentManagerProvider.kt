/*
 * Defers the lookup of the ConsentManager: the component's Koin scope is queried only when the
 * function is called, using the qualifier and parameters captured at construction.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.planner.libs.lib_consent.managers.ConsentManager
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [ConsentManager] from Koin.
 */
class ConsentManagerProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> ConsentManager {
  /**
   * A null qualifier selects the unqualified definition.
   */
  override fun invoke(): ConsentManager = callbacks.get<ConsentManager>(qualifier, parameters)
}
