/*
 * Checks that a PusherClient built over an AppPusher turns a failed subscription into a
 * PusherSubscriptionException. The AppPusher's URL points at a port where nothing listens, and the
 * exception carries the channel name. After each test the AppPusher is disconnected and the server
 * shut down.
 */
package net.wellavik.libs.lib_pusher

import android.preference.PreferenceManager
import java.util.concurrent.TimeUnit
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.libs.lib_pusher.exception.PusherSubscriptionException
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.pusher.PusherServer

@RunWith(RobolectricTestRunner::class)
class PusherClientTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = PusherServer()
    private val appPusher = AppPusher()

    @After
    fun stop() {
        appPusher.disconnect()
        server.shutdown()
    }

    // The app's pusher URL, with the domain setting pointing at this machine
    private fun pointAppAt(port: Int) {
        // The domain is written before the URL is built from EnvironmentUrls on the next line.
        // commit stores it synchronously, so the value is in place before it is read.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("App\$Domain", "app-local.test:$port").commit()
        appPusher.setUrl("${EnvironmentUrls.pusherHost}/${EnvironmentUrls.pusherUrl}")
    }

    @Test
    fun aChannelThatCantBeSubscribedFailsWithItsName() {
        // No pusher server listens on this port
        val port = server.start()
        // Starting and then stopping the server gives a port that was free a moment ago and now
        // has no listener.
        server.shutdown()
        pointAppAt(port)
        val events = PusherClient(appPusher).listen("user-42").test()
        events.awaitDone(20, TimeUnit.SECONDS)
        events.assertError { it is PusherSubscriptionException && it.message == "user-42" }

        // A null channel fails with the same exception type at once, since assertError is called
        // without waiting.
        PusherClient(appPusher).subscribeToChannel(null).test()
            .assertError(PusherSubscriptionException::class.java)
    }
}
