package net.wellavik.launcher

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
}
