package net.wellavik.libs.lib_pusher

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.observers.TestObserver
import java.util.concurrent.TimeUnit
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatBotManager
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.libs.lib_pusher.exception.PusherSubscriptionException
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEvent
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventChat
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventLead
import net.wellavik.libs.lib_pusher.model.RealtimePusherEvent
import net.wellavik.notifications.InAppNotification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        ChatBotManager.setClosed()
    }

    // The app's pusher URL, with the domain setting pointing at this machine
    private fun pointAppAt(port: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("App\$Domain", "app-local.test:$port").commit()
        appPusher.setUrl("${EnvironmentUrls.pusherHost}/${EnvironmentUrls.pusherUrl}")
    }

    private fun awaitSubscribers(channel: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (server.subscriberCount(channel) == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun chatAndLeadEventsFromThePusherGiveTheNotificationAndBadges() {
        pointAppAt(server.start())
        val events = TestObserver<PusherSubscriptionEvent>()
        PusherClient(appPusher).subscribeToChannel("user-42").subscribe(events)
        awaitSubscribers("user-42")

        server.trigger("user-42", "chat", """{"title":"<b>Hola</b>","delay":0,"message":"2"}""")
        server.trigger(
            "user-42", "lead",
            """{"count":4,"ownerId":"7","title":"Nueva solicitud","message":"Tienes un mensaje","url":"https://www.app-local.test/inbox","type":"newLead"}""",
        )
        server.trigger("user-42", "typing", """{"conversation":9}""")
        events.awaitCount(3, { Thread.sleep(20) }, 20_000)
        events.assertNoErrors()

        // The chat event configures the chat head: its bubble and its unread badge
        val chat = events.values()[0] as PusherSubscriptionEventChat
        val bubble = TextView(context)
        val badge = TextView(context)
        val chatManager = ChatManager(context, ImageView(context), bubble, badge)
        val badgeCounts = mutableListOf<Int>()
        chatManager.addListener(object : ChatManager.Listener {
            override fun setBadgeCount(badgeCount: Int) {
                badgeCounts.add(badgeCount)
            }
        })
        chatManager.open()
        chatManager.configure(ChatBotManager.minimizedValue, chat.conversation.layout, chat.conversation.delay ?: 0, chat.conversation.message)
        chatManager.showMessage(chat.conversation.title!!, chat.conversation.delay ?: 0, chat.conversation.message!!.toInt())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ChatBotManager.isMinimized)
        assertEquals("<b>Hola</b>", bubble.text.toString())
        assertEquals("2", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals(listOf(2), badgeCounts)

        // The lead event carries the count, its owner and the in-app notification
        val lead = (events.values()[1] as PusherSubscriptionEventLead).data
        assertEquals(4, lead.count)
        assertEquals("7", lead.ownerId)
        assertEquals("newLead", lead.type)
        assertEquals("https://www.app-local.test/inbox", lead.url)
        val root = FrameLayout(context)
        InAppNotification.show(root, lead.title, lead.message, InAppNotification.ActionButton.DEFAULT)
        val notification = root.getChildAt(0) as InAppNotification
        assertEquals("Nueva solicitud", (notification.getChildAt(0) as TextView).text.toString())
        assertEquals("Tienes un mensaje", (notification.getChildAt(1) as TextView).text.toString())

        // Any other event goes to the realtime client as it came
        val realtime = events.values()[2] as RealtimePusherEvent
        assertEquals("typing", realtime.name)
        assertEquals(9, org.json.JSONObject(realtime.payload!!).getInt("conversation"))
    }

    @Test
    fun aChannelThatCantBeSubscribedFailsWithItsName() {
        // No pusher server listens on this port
        val port = server.start()
        server.shutdown()
        pointAppAt(port)
        val events = PusherClient(appPusher).listen("user-42").test()
        events.awaitDone(20, TimeUnit.SECONDS)
        events.assertError { it is PusherSubscriptionException && it.message == "user-42" }

        PusherClient(appPusher).subscribeToChannel(null).test()
            .assertError(PusherSubscriptionException::class.java)
    }
}
