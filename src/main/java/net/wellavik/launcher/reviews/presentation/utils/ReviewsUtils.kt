package net.wellavik.launcher.reviews.presentation.utils

import android.content.Context
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage

/**
 * Static access to the reviews state for code without a [ReviewsStorage] of its own; [init] must
 * run first.
 */
object ReviewsUtils {
    private var storage: ReviewsStorage? = null

    fun init(context: Context) {
        storage = ReviewsStorage(context.applicationContext)
    }

    /** A shown review or survey makes the prompt not due again in this app version. */
    fun setReviewsShown(shown: Boolean) {
        if (shown) {
            storage?.setPromptShown()
        }
    }
}
