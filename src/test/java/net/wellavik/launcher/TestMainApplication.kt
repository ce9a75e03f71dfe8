package net.wellavik.launcher

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The host's part under Robolectric, which uses this class in place of MainApplication (by its
 * name). Android creates the manifest's content providers before the application's onCreate;
 * Robolectric doesn't, so this does it first. Koin is stopped after each test, as the app would be.
 */
class TestMainApplication : MainApplication(), TestLifecycleApplication {

    override fun onCreate() {
        val providers = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers
        for (provider in providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        super.onCreate()
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        stopKoin()
    }
}
