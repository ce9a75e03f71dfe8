package net.wellavik.launcher

import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker2
import net.wellavik.launcher.tracking.nonfatalerrors.ApiErrorReporter
import net.wellavik.launcher.tracking.utils.TrackingHelper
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
    single { UserState() }
}
