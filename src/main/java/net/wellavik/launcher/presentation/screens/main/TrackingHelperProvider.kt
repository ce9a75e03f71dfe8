package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.launcher.tracking.utils.TrackingHelper
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * TrackingHelperProvider
 *
 * @property callbacks ComponentCallbacks, actually it can be Activity, Fragment or Service
 * @property qualifier Koin qualifier
 * @property parameters Parameters passed to the definition
 */
class TrackingHelperProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> TrackingHelper {
  /**
   * Returns a TrackingHelper. Each call asks Koin again; a null qualifier or null parameters
   * select the unqualified, parameterless definition.
   */
  override fun invoke(): TrackingHelper = callbacks.get<TrackingHelper>(qualifier, parameters)
}
