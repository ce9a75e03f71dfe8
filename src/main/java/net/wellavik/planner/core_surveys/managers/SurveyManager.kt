package net.wellavik.planner.core_surveys.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import net.wellavik.launcher.R
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.libraries.lib_session.interfaces.SessionManager

/**
 * Shows surveys, pages of the app's web host that the app opens as links of its own. The review
 * survey is available when a review is due (see [ReviewsStorage.isPromptDue]).
 */
class SurveyManager(
    private val context: Context,
    private val storage: ReviewsStorage,
    private val sessionManager: SessionManager,
) {
    val isAvailable: Boolean
        get() = shouldShowSurvey()

    fun shouldShowSurvey(): Boolean = storage.isPromptDue(sessionManager.getSessionCount())

    fun show() = showSurvey()

    /** Shows the review survey. */
    fun showSurvey() {
        context.startActivity(surveyIntent(REVIEW_SURVEY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun showSurvey(activity: Activity, surveyId: String) {
        activity.startActivity(surveyIntent(surveyId))
    }

    private fun surveyIntent(surveyId: String): Intent {
        val url = EnvironmentUrls.webBaseUrl + context.getString(R.string.survey_path, Uri.encode(surveyId))
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName)
    }

    companion object {
        const val REVIEW_SURVEY = "app_review"
    }
}
