/*
 * Reads the experiment state stored under the same experimentKey that
 * SaveTrackExperimentInfoDoneUC writes to.
 */
package net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.gettrackexperimentinfodone

import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libraries.base.classes.Unexpected
import net.wellavik.libs.lib_preferences.PreferencesManager

/**
 * The feature state last tracked for an experiment and user, or a failure when none was.
 */
class GetTrackExperimentInfoDoneUseCase(private val preferences: PreferencesManager) {
    fun execute(experimentName: String, userId: String?): Result<Boolean?, CustomError> {
        val key = PreferencesManager.experimentKey(experimentName, userId)
        // contains is checked first because getBoolean returns false for a missing key. For
        // example, no key gives Failure(Unexpected), while a stored false gives Success(false).
        return if (preferences.contains(key)) Success(preferences.getBoolean(key)) else Failure(Unexpected("No state tracked for $experimentName"))
    }
}
