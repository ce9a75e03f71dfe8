package net.wellavik.launcher.presentation.screens.main.reviews

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.wellavik.launcher.R
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel

/**
 * A screen that asks for reviews through its [reviewsViewModel]: a review is asked on the app's
 * store page.
 */
interface ReviewsViewContract : Reviews {
    val reviewsViewModel: ReviewsViewModel

    fun getActivityHost(): AppCompatActivity

    override fun show() = requestReview()

    override fun showReviewsPrompt(storage: ReviewsStorage, lastTab: Int) {
        if (reviewsViewModel.shouldShowPrompt(storage)) {
            show()
        }
    }

    /** Opens the app's store page, the market app's if there is one, else the web one. */
    fun requestReview() {
        reviewsViewModel.onReviewRequested()
        val activity = getActivityHost()
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (exception: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    fun showReviewFeedback() {
        Toast.makeText(getActivityHost(), R.string.reviews_feedback_thanks, Toast.LENGTH_LONG).show()
    }
}
