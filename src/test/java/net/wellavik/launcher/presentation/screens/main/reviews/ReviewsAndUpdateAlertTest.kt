/*
 * Tests the review prompt's timing and the update alert on Robolectric, using ReviewsStorage,
 * SessionManager and AddNewSessionUseCase objects built over the application context. Before each
 * test, the start's remote config defaults are awaited and then set to a review session count of 2
 * and a minimum version of 2.5. The first test's session steps and the second test's version
 * checks are built around those two values.
 */
package net.wellavik.launcher.presentation.screens.main.reviews

import android.app.Activity
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import net.wellavik.core.core_domain_review.usecases.setappversion.SetAppVersion
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager
import net.wellavik.launcher.presentation.screens.main.updateappalert.UpdateAppAlertViewContract
import net.wellavik.launcher.presentation.screens.main.updateappalert.UpdateAppAlertViewModel
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.launcher.reviews.presentation.utils.ReviewPromptUtils
import net.wellavik.launcher.reviews.presentation.utils.ReviewsUtils
import net.wellavik.libraries.lib_session.interfaces.SessionManager
import net.wellavik.libraries.lib_session.usecases.addnewsession.AddNewSessionUseCase
import net.wellavik.libs.lib_preferences.PreferencesManager
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.launcher.awaitStartRemoteConfigDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ReviewsAndUpdateAlertTest {

    private val context = RuntimeEnvironment.getApplication()
    private val storage = ReviewsStorage(context)
    private val sessionManager = SessionManager(PreferencesManager(context))
    private val addNewSession = AddNewSessionUseCase(sessionManager)

    /**
     * Idles the main looper until the task completes. There is no time limit, so a task that never
     * completes hangs the test.
     */
    private fun <T> Task<T>.await() {
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun remoteConfig() {
        awaitStartRemoteConfigDefaults()
        FirebaseRemoteConfig.getInstance()
            .setDefaultsAsync(mapOf("reviews_session_count" to "2", "upgrade_minimum_version" to "2.5"))
            .await()
    }

    /**
     * With version 1.0 and a count of 2, the first session shows nothing and the second makes both
     * the prompt and the survey due. onSurveyShown resets the count to 0 and marks 1.0 as done, so
     * three more sessions, above the count, do not bring the prompt back. Version 1.1 makes it due
     * again, until ReviewPromptUtils records the prompt as shown.
     */
    @Test
    fun theReviewPromptIsDueByTheSessionCountOncePerAppVersion() {
        val viewModel = ReviewsViewModel(storage, sessionManager)
        val survey = SurveyManager(context, storage, sessionManager)
        SetAppVersion(storage).execute("1.0")

        addNewSession()
        viewModel.onNewSession()
        assertNull(viewModel.getReviewPrompt().value)
        assertFalse(survey.isAvailable)

        addNewSession()
        viewModel.onNewSession()
        assertEquals(true, viewModel.getReviewPrompt().value?.peekContent())
        assertTrue(survey.shouldShowSurvey())

        // Shown: the count starts again and this version is done
        viewModel.onSurveyShown()
        assertEquals(0, sessionManager.getSessionCount())
        repeat(3) { addNewSession() }
        assertFalse(viewModel.shouldShowPrompt())

        SetAppVersion(storage).execute("1.1")
        assertTrue(viewModel.shouldShowPrompt(storage))
        ReviewsUtils.init(context)
        ReviewPromptUtils.setPromptShown(true)
        assertFalse(storage.isPromptDue(sessionManager.getSessionCount()))
    }

    @Test
    fun theUpgradeAlertStopsAnAppOlderThanTheMinimumVersion() {
        val viewModel = UpdateAppAlertViewModel()
        // Versions are compared part by part as numbers. 2.4.9 is below 2.5 and 2.5 equals it.
        // 2.10 is above 2.5 because 10 > 5, whereas a string comparison would place it below.
        assertTrue(viewModel.isUpdateRequired("2.4.9"))
        assertFalse(viewModel.isUpdateRequired("2.5"))
        assertFalse(viewModel.isUpdateRequired("2.10"))
        assertTrue(viewModel.compareVersions("1.10", "1.9") > 0)

        // The installed app is 1.0.0
        val activity = Robolectric.setupActivity(Activity::class.java)
        object : UpdateAppAlertViewContract {
            override val updateAppAlertViewModel = viewModel
        }.checkAppUpdate(activity)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        assertFalse(shadowOf(alert).isCancelable)
    }
}
