package net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.savetrackexperimentinfodone

import net.wellavik.libs.lib_preferences.PreferencesManager

/** Records the feature state tracked for an experiment and user. */
class SaveTrackExperimentInfoDoneUC(private val preferences: PreferencesManager) {
    fun execute(experimentName: String, userId: String?, isEnabled: Boolean) =
        preferences.putBoolean(PreferencesManager.experimentKey(experimentName, userId), isEnabled)
}
