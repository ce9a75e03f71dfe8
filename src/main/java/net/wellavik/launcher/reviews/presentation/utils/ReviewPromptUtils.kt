package net.wellavik.launcher.reviews.presentation.utils

/** The review prompt's shown state, the one [ReviewsUtils] keeps. */
object ReviewPromptUtils {
    fun setPromptShown(shown: Boolean) = ReviewsUtils.setReviewsShown(shown)
}
