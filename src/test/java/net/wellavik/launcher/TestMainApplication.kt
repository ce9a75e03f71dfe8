package net.wellavik.launcher

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.TestLifecycleApplication
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Method

/**
 * The host's part under Robolectric, which uses this class in place of MainApplication (by its
 * name). Android creates the manifest's content providers before the application's onCreate;
 * Robolectric doesn't, so this does it first. After each test Koin is stopped, and remote config
 * and the file provider's roots cleared, as a new process would find them.
 */
class TestMainApplication : MainApplication(), TestLifecycleApplication {

    override fun onCreate() {
        val providers = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers
        for (provider in providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        super.onCreate()
        // Android ends the process after an uncaught exception, and crash reporting stays busy with
        // it until then, dropping later reports; here the process goes on, so a stray thread's
        // exception (one of an earlier test's connections) is printed instead.
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("Uncaught in ${thread.name}: $error") }
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        stopKoin()
        // The file provider's roots are those of this test's files, which the next one doesn't share
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Firebase outlives the application between tests: the next start begins without values
        val reset = FirebaseRemoteConfig.getInstance().reset()
        val deadline = System.currentTimeMillis() + 20_000
        while (!reset.isComplete && System.currentTimeMillis() < deadline) Thread.sleep(5)
    }
}

/**
 * Waits until the remote-config defaults that the app's start sets are in force, so that a test's
 * own defaults are not overwritten by them. They are set asynchronously, on any instance.
 */
fun awaitStartRemoteConfigDefaults(config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()) {
    val deadline = System.currentTimeMillis() + 20_000
    while (config.getString("reviews_session_count") != "7" && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
