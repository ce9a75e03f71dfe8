/*
 * Detects the environment afresh on each call from the application context's preferences.
 */
package net.wellavik.launcher.environment.providers

import net.wellavik.launcher.MainApplication

object EnvironmentProvider {
    fun getEnvironment(): Environment = EnvironmentDetector.detect(MainApplication.getAppContext())
}
