package net.wellavik.launcher.presentation.screens.main.reviews

import net.wellavik.launcher.reviews.data.utils.ReviewsStorage

/**
 * The main screen's part that asks for reviews.
 */
interface ReviewsView {
    /** Asks for a review now. */
    fun show()

    /** Asks for a review if [storage] says it is due; [lastTab] is the tab the prompt belongs to. */
    fun showReviewsPrompt(storage: ReviewsStorage, lastTab: Int)

    fun onPause()
}
