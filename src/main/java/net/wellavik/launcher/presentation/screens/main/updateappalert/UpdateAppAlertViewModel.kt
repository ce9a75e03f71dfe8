package net.wellavik.launcher.presentation.screens.main.updateappalert

import androidx.lifecycle.ViewModel
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager

/**
 * Decides whether the installed app is older than the minimum version remote config asks for.
 */
class UpdateAppAlertViewModel : ViewModel() {

    fun isUpdateRequired(currentVersion: String): Boolean =
        compareVersions(currentVersion, RemoteConfigManager.upgradeMinimumVersion) < 0

    /**
     * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); a missing or
     * non-numeric part counts as 0.
     */
    fun compareVersions(first: String, second: String): Int {
        val firstParts = first.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val secondParts = second.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(firstParts.size, secondParts.size)) {
            val difference = firstParts.getOrElse(i) { 0 } - secondParts.getOrElse(i) { 0 }
            if (difference != 0) return difference
        }
        return 0
    }
}
