package net.wellavik.core.core_domain_review.usecases.setappversion

import net.wellavik.launcher.reviews.data.utils.ReviewsStorage

/** Stores the app version the reviews prompt is counted for. */
class SetAppVersion(private val storage: ReviewsStorage) {
    fun execute(appVersion: String) {
        storage.setAppVersion(appVersion)
    }
}
