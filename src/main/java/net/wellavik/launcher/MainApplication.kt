/*
 * Sets up the app process once it starts. It stores the application as a global context, then sets
 * up environment URLs, logging, Firebase, the Koin graph, tracking and the remote-config fetch, in
 * that order.
 */
package net.wellavik.launcher

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.environment.providers.LocalPreferencesImpl
import net.wellavik.launcher.environment.providers.StringsProviderImpl
import net.wellavik.launcher.tracking.utils.NoLogTree
import net.wellavik.launcher.tracking.utils.TrackingHelper
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

open class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This must run first. PrefsHelper falls back to this context when it gets null, and
        // FeatureFlags reads it two lines down. Reading it before it is set throws, since it is
        // lateinit.
        context = this
        EnvironmentUrls.initialize(LocalPreferencesImpl(this), StringsProviderImpl(this), R.string.app_name)
        Timber.plant(if (FeatureFlags.isDebugBuild()) Timber.DebugTree() else NoLogTree())
        // The options come from the app's google_app_id, google_api_key and project_id strings
        FirebaseApp.initializeApp(this)
        // Koin must be started before the get<TrackingHelper>() below, which resolves through
        // appModule.
        startKoin {
            androidContext(this@MainApplication)
            modules(appModule)
        }
        get<TrackingHelper>().init(this)
        RemoteConfigManager.fetchConfig(FirebaseRemoteConfig.getInstance(), this).subscribe()
    }

    companion object {
        lateinit var context: Context
            private set

        @JvmStatic
        fun getAppContext(): Context = context
    }
}
