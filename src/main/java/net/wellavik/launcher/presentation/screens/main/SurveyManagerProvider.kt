/*
 * Hands out the SurveyManager as a function type. The Koin get on the given component happens only
 * when invoked, using the stored qualifier and parameters.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.planner.core_surveys.managers.SurveyManager
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [SurveyManager] from Koin.
 */
class SurveyManagerProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> SurveyManager {
  /**
   * Any Koin resolution error is thrown from this call.
   */
  override fun invoke(): SurveyManager = callbacks.get<SurveyManager>(qualifier, parameters)
}
