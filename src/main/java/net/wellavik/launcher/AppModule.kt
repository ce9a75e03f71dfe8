package net.wellavik.launcher

import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker2
import net.wellavik.launcher.tracking.nonfatalerrors.ApiErrorReporter
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.launcher.presentation.screens.main.updateappalert.UpdateAppAlertViewModel
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.launcher.utils.AppUtils
import net.wellavik.launcher.utils.FileUploadState
import net.wellavik.launcher.utils.ImageCaptureHelper
import net.wellavik.libraries.lib_events.implementations.AppEvents
import net.wellavik.libraries.lib_events.interfaces.Events
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_session.interfaces.SessionManager
import net.wellavik.libs.lib_oauth.managers.callback.OAuthCallbackManager
import net.wellavik.libs.lib_preferences.PreferencesManager
import net.wellavik.libs.lib_pusher.AppPusher
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.features.debug_options.DebugOptions
import net.wellavik.planner.features.debug_options.DebugOptionsManager
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.libs.lib_consent.managers.ConsentManager
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * What Koin creates for the app's `inject` / `get` calls.
 */
val appModule = module {
    single<DeepLinkTracker> { DeepLinkTracker2() }
    single { TrackingHelper().apply { deepLinkTracker = get() } }
    single { ApiErrorReporter() }
    single { PlannerDeepNavigation() }
    single { NavigationHelper(get()) }
    single { GeolocationManager() }
    // The main screen's
    single { AppEvents() } bind SharedEvents::class bind Events::class
    single { ConsentManager(androidContext()) }
    single { DebugOptionsManager() } bind DebugOptions::class
    single { PreferencesManager(androidContext()) }
    single { SessionManager(get()) }
    single { ReviewsStorage(androidContext()) }
    viewModel { ReviewsViewModel(get(), get()) }
    single { SurveyManager(androidContext(), get(), get()) }
    viewModel { UpdateAppAlertViewModel() }
    single { AppPusher() }
    single { OAuthCallbackManager() }
    single { FileUploadState() }
    single { ImageCaptureHelper(get()) }
    single { AppUtils() }
    single { UserState() }
}
