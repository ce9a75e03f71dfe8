/*
 * Supplies PlannerDeepNavigation lazily. The constructor only stores where and how to look, and
 * each invoke performs a fresh Koin get through the given ComponentCallbacks.
 */
package net.wellavik.launcher.presentation.screens.main

import android.content.ComponentCallbacks
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [PlannerDeepNavigation] from Koin.
 */
class DeepNavigationProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> PlannerDeepNavigation {
  /**
   * Whether repeated calls return one instance depends on how the Koin definition is declared, not
   * on this class.
   */
  override fun invoke(): PlannerDeepNavigation =
    callbacks.get<PlannerDeepNavigation>(qualifier, parameters)
}
