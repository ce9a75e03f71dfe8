package net.wellavik.core.core_domain_tracking.usecases.trackexperimentinfo

import android.content.Context
import io.reactivex.Single
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libraries.base.classes.Unexpected

/**
 * Sends the treatment a user got in an experiment to the analytics SDKs, as the event
 * "experiment_<name>" with the platform as its property.
 */
class TrackExperimentInfoUseCase(private val context: Context, private val trackingHelper: TrackingHelper) {
    fun execute(experimentName: String, treatment: String, platform: String): Single<Result<Unit, CustomError>> =
        Single.fromCallable<Result<Unit, CustomError>> {
            trackingHelper.trackEvent(context, "experiment_$experimentName", platform, treatment)
            Success(Unit)
        }.onErrorReturn { Failure(Unexpected(it.message, it)) }
}
