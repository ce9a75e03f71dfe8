/*
 * Exposes the SharedEvents instance as a function value. The Koin lookup through the component
 * runs on every invoke with the captured qualifier and parameters.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [SharedEvents] from Koin.
 */
class EventBusProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> SharedEvents {
  /**
   * No result is cached here, so each call repeats the lookup.
   */
  override fun invoke(): SharedEvents =
    callbacks.get<SharedEvents>(qualifier, parameters)
}
