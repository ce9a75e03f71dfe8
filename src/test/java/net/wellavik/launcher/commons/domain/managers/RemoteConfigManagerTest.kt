/*
 * Runs RemoteConfigManager.fetchConfig against Firebase Remote Config under Robolectric, where the
 * fetch fails or, offline, isn't made, and checks that it still completes and that the manager's
 * values then come from the defaults. awaitWhileLooping checks the observer every 50 ms and idles
 * the main looper in between, for up to 20 seconds.
 */
package net.wellavik.launcher.commons.domain.managers

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.observers.TestObserver
import java.util.concurrent.TimeUnit
import net.wellavik.launcher.awaitStartRemoteConfigDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    // The fetch outcome reaches its listener on the main looper
    private fun awaitWhileLooping(observer: TestObserver<Void>) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!observer.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Fails the test if the fetch hasn't completed by the deadline.
        observer.assertComplete()
    }

    @Test
    fun aFailedFetchCompletesWithTheDefaultsInForce() {
        // commit writes synchronously, so the stored flag is in place before the manager reads it;
        // it is expected back as isHappyMomentsEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("FeatureFlags\$isHappyMomentsEnabled", true).commit()
        // Waits for the start defaults so that the values checked below are those defaults.
        awaitStartRemoteConfigDefaults()

        val observer = RemoteConfigManager.fetchConfig(remoteConfig, context).test()
        awaitWhileLooping(observer)

        // Google's config server can't be reached from here
        assertEquals(FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE, remoteConfig.info.lastFetchStatus)
        // These are the start defaults; the happy moments flag comes from the preference written
        // above.
        assertEquals("7", RemoteConfigManager.reviewsSessionCount)
        assertEquals("0", RemoteConfigManager.upgradeMinimumVersion)
        assertTrue(RemoteConfigManager.isHappyMomentsEnabled)
        assertFalse(RemoteConfigManager.isNativeHomescreenEnabled)
        assertFalse(RemoteConfigManager.hasReviewsPromptTab())
    }

    @Test
    fun offlineNoFetchIsMade() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the manager see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // An app of its own, so that no earlier fetch shows in its status
        val app = FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context)!!, "offline")
        val offlineConfig = FirebaseRemoteConfig.getInstance(app)

        val observer = RemoteConfigManager.fetchConfig(offlineConfig, context).test()
        awaitWhileLooping(observer)

        // No fetch was attempted, yet the observer completed.
        assertEquals(FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET, offlineConfig.info.lastFetchStatus)
        // The defaults that fetchConfig hands over still arrive
        awaitStartRemoteConfigDefaults(offlineConfig)
        assertEquals("7", offlineConfig.getString("reviews_session_count"))
    }
}
