/*
 * Declares the app's Koin definitions. A single is built on its first request and then shared, a
 * viewModel once per ViewModel owner, and a factory anew on each request with the parameters the
 * caller passes. get() fills a constructor argument by its type when the instance is built, so
 * declaration order does not matter, but each such type must be declared in a loaded module.
 * androidContext() is the application context given when Koin starts. The use cases and helpers
 * built inline for the register and main screens are new for each view model, not shared.
 */
package net.wellavik.launcher

import android.app.Activity
import net.wellavik.core.core_domain_auth.usecases.registeruser.RegisterUserUseCase
import net.wellavik.core.core_domain_auth.usecases.validateemail.ValidateEmailUseCase
import net.wellavik.core.core_domain_auth.usecases.validateuserregistration.ValidateUserRegistrationUseCase
import net.wellavik.core.core_domain_linkslayer.usecases.LinksLayerShowedUseCase
import net.wellavik.core.core_domain_locations.usecases.getcountrylist.GetCountryListUseCase
import net.wellavik.core.core_domain_review.usecases.setappversion.SetAppVersion
import net.wellavik.core.core_domain_tracking.usecases.trackexperimentinfo.TrackExperimentInfoUseCase
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.framework.network.retrofit.apiService
import net.wellavik.launcher.commons.legacycode.api.UserMenuService
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatBotManager
import net.wellavik.launcher.domain.managers.BranchManager
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.screens.main.ReviewsViewModelProvider
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenu
import net.wellavik.launcher.presentation.screens.main.reviews.Reviews
import net.wellavik.launcher.presentation.screens.main.updateappalert.UpdateAppAlertViewModel
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainViewComponents
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainViewModel
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainViewModelHelper
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTrackerImpl
import net.wellavik.launcher.tracking.nonfatalerrors.ApiErrorReporter
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.launcher.utils.AppUtils
import net.wellavik.launcher.utils.ContactsManager
import net.wellavik.launcher.utils.DeepLinkManager
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.FileUploadState
import net.wellavik.launcher.utils.ImageCaptureHelper
import net.wellavik.launcher.utils.LauncherUtils
import net.wellavik.launcher.utils.RedirectResolver
import net.wellavik.launcher.utils.UploadManager
import net.wellavik.launcher.utils.UrlManager
import net.wellavik.launcher.utils.UrlUtils
import net.wellavik.libraries.lib_events.implementations.AppEvents
import net.wellavik.libraries.lib_events.interfaces.Events
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_realtime.client.RealtimeClient
import net.wellavik.libraries.lib_session.interfaces.SessionManager
import net.wellavik.libraries.lib_session.usecases.addnewsession.AddNewSessionUseCase
import net.wellavik.libs.lib_oauth.managers.callback.OAuthCallbackManager
import net.wellavik.libs.lib_oauth.managers.facebook.FacebookAuthManager
import net.wellavik.libs.lib_oauth.managers.google.GoogleAuthManager
import net.wellavik.libs.lib_preferences.PreferencesManager
import net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.gettrackexperimentinfodone.GetTrackExperimentInfoDoneUseCase
import net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.savetrackexperimentinfodone.SaveTrackExperimentInfoDoneUC
import net.wellavik.libs.lib_preferences.usecases.userinfo.auth.saveauth.SaveAuthUseCase
import net.wellavik.libs.lib_preferences.usecases.userinfo.backgroundphoto.savebackgroundphoto.SaveBackgroundPhotoUseCase
import net.wellavik.libs.lib_preferences.usecases.userinfo.weddingdate.saveweddingdate.SaveWeddingDateUseCase
import net.wellavik.libs.lib_pusher.AppPusher
import net.wellavik.libs.lib_pusher.PusherClient
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.features.debug_options.DebugOptions
import net.wellavik.planner.features.debug_options.DebugOptionsManager
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.libs.lib_consent.managers.ConsentManager
import net.wellavik.planner.multi.auth.activities.auth.register.viewmodel.RegisterViewModel
import net.wellavik.planner.multi.auth.usecases.getrolelist.GetRoleListUseCase
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * What Koin creates for the app's `inject` / `get` calls.
 */
val appModule = module {
    // Registered only as DeepLinkTracker, so a request for DeepLinkTrackerImpl itself would not
    // resolve.
    single<DeepLinkTracker> { DeepLinkTrackerImpl() }
    // The tracker is set through a property after construction; get() here returns the
    // DeepLinkTracker single above.
    single { TrackingHelper().apply { deepLinkTracker = get() } }
    single { ApiErrorReporter() }
    // One controller for the whole process: every class that injects PlannerDeepNavigation shares
    // the same tabs and back stacks.
    single { PlannerDeepNavigation() }
    single { NavigationHelper(get()) }
    single { GeolocationManager() }
    // The main screen's
    single { AppEvents() } bind SharedEvents::class bind Events::class
    // androidContext() is the application context, so this long-lived single is not tied to one
    // Activity.
    single { ConsentManager(androidContext()) }
    // bind lets a request for DebugOptions get this same DebugOptionsManager.
    single { DebugOptionsManager() } bind DebugOptions::class
    // Shared by LinksLayerShowedUseCase below, which writes the links layer action into it.
    single { PreferencesManager(androidContext()) }
    single { SessionManager(get()) }
    // SetAppVersion below stores the version into this same ReviewsStorage.
    single { ReviewsStorage(androidContext()) }
    // Each ViewModel owner gets its own ReviewsViewModel, kept while that owner's ViewModelStore
    // lives; both arguments are resolved by type.
    viewModel { ReviewsViewModel(get(), get()) }
    single { SurveyManager(androidContext(), get(), get()) }
    // UpdateAppAlertViewModel takes no arguments, but as a viewModel entry it is still one
    // instance per owner.
    viewModel { UpdateAppAlertViewModel() }
    single { AppPusher() }
    single { OAuthCallbackManager() }
    // FileUploadState and the other singles down to MainViewModelHelper are each built on their
    // first injection and then shared, so state one class puts in them is seen by every other
    // class that injects them.
    single { FileUploadState() }
    single { ImageCaptureHelper(get()) }
    single { AppUtils() }
    single { UserState() }
    single { PusherClient(get()) }
    single { RealtimeClient() }
    // Hands Koin the existing ChatBotManager instance instead of constructing one.
    single { ChatBotManager }
    single { SetAppVersion(get()) }
    single { AddNewSessionUseCase(get()) }
    // Tracks through the TrackingHelper single, so experiment events go out with its deep link
    // tracker already set.
    single { TrackExperimentInfoUseCase(androidContext(), get()) }
    single { GetTrackExperimentInfoDoneUseCase(get()) }
    single { SaveTrackExperimentInfoDoneUC(get()) }
    single { LinksLayerShowedUseCase(get()) }
    single { SaveAuthUseCase(get()) }
    single { SaveWeddingDateUseCase(get()) }
    single { SaveBackgroundPhotoUseCase(get()) }
    single { LauncherUtils() }
    single { MainViewModelHelper() }
    // factory makes a new manager on each request, bound to the Activity the caller passes as a
    // parameter; the module keeps none of them.
    factory { (activity: Activity) -> FacebookAuthManager(activity, get()) }
    // Same as the Facebook manager: a new one per request, for the given Activity.
    factory { (activity: Activity) -> GoogleAuthManager(activity, get()) }
    // Built on https plus the API host instead of one of the ready-made URLs the Api.create()
    // methods use; apiService adds the trailing slash Retrofit requires of a base URL.
    single { apiService<UserMenuService>("https://${EnvironmentUrls.apiHost}") }
    // The use cases are constructed here rather than resolved, and each one shown with a default
    // argument builds its own API service through create(), so every RegisterViewModel gets fresh
    // instances. Only the final argument comes from Koin.
    viewModel {
        RegisterViewModel(GetRoleListUseCase(), GetCountryListUseCase(), ValidateEmailUseCase(),
            ValidateUserRegistrationUseCase(), RegisterUserUseCase(), get())
    }
    // The main screen's view model, with the views and callbacks MainActivity hands it
    viewModel { (components: MainViewComponents) ->
        MainViewModel(
            // The main screen's own onPause is the one the view model's pause would call back
            get(), get(), androidContext(), components.mainScreen, object : Reviews by components.reviews { override fun onPause() {} },
            MoreMenu(components.menuItems, get(), components.onUserMenuLoaded, components.onMoreMenuMessagesClicked,
                components.onMoreMenuProfileClicked, components.onProfileLoginClicked, components.onExtraClicked),
            get(), ChatManager(androidContext(), components.roundedImageViewPusher, components.bubblePusher, components.badgePusher),
            LoginDialogManager(components.mainScreen.getActivityHost()), get(), get(),
            BranchManager(androidContext()), DownloadHelper(androidContext()), ContactsManager(androidContext()),
            get(), get(), get(), get(), DeepLinkManager(), UrlManager(), UrlUtils, RedirectResolver(),
            UploadManager(), get(), get(), get(), get(), get(),
            // The main screen's own reviews view model, whose prompt it observes
            ReviewsViewModelProvider(components.mainScreen.getActivityHost(), null, null)(), get(), get(), get(), get(), get()
        )
    } bind MainView::class
}
