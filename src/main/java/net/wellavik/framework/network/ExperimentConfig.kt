package net.wellavik.framework.network

import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager

object ExperimentConfig {
    /** The native features remote config has switched on for this app, comma-separated. */
    fun getExperiments(): String =
        RemoteConfigManager.nativeFeatureFlags.filterValues { it }.keys.joinToString(",")
}
