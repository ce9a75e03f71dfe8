package net.wellavik.launcher

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.environment.providers.LocalPreferencesImpl
import net.wellavik.launcher.environment.providers.StringsProviderImpl

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        EnvironmentUrls.initialize(LocalPreferencesImpl(this), StringsProviderImpl(this), R.string.app_name)
        // The options come from the app's google_app_id, google_api_key and project_id strings
        FirebaseApp.initializeApp(this)
    }

    companion object {
        lateinit var context: Context
            private set

        @JvmStatic
        fun getAppContext(): Context = context
    }
}
