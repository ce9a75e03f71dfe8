package net.wellavik.notifications

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import net.wellavik.launcher.commons.utils.NotificationBarPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val container = FrameLayout(context)

    @After
    fun restoreAutoDismiss() = SnackBarFactory.setAutoDismiss(true)

    // What the main screen does for a notification bar of a type
    private fun showBar(type: String, actions: MutableList<String>): NotificationBar? {
        if (!NotificationBarPreferences.shouldShow(context, type)) return null
        return SnackBarFactory.showNotificationBar(container, "Vincula tu cuenta", 50, "https://www.app-local.test/link", type,
            object : NotificationBar.Listener {
                override fun onActionClick(url: String) {
                    actions.add(url)
                    NotificationBarPreferences.markClicked(context, type)
                }

                override fun onCloseClick() {
                    actions.add("close")
                    NotificationBarPreferences.markClosed(context, type)
                }
            })
    }

    @Test
    fun theNotificationBarShowsForATypeIsMarkedAndANotClosedTypeOnlyShowsAgain() {
        SnackBarFactory.setAutoDismiss(false)
        val actions = mutableListOf<String>()
        val bar = showBar("linkAccounts", actions)!!
        assertTrue(bar.isShowing())
        assertEquals("linkAccounts", bar.getType())

        (bar.getChildAt(0) as TextView).performClick()
        assertEquals(listOf("https://www.app-local.test/link"), actions)
        // A clicked type still shows
        val again = showBar("linkAccounts", actions)!!
        (again.getChildAt(1) as TextView).performClick()
        assertEquals("close", actions.last())
        assertNull(showBar("linkAccounts", actions))
        // Other types are not affected
        assertTrue(NotificationBarPreferences.shouldShow(context, "weddingDate"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SnackBarFactory.AUTO_DISMISS_MS))
        assertTrue(bar.isShowing())
    }

    @Test
    fun snackBarsTakeTheirTypeFromTheWebPagesValueAndLeaveWhileAutoDismissIsOn() {
        assertEquals(NotificationSnackBar.Type.NO_INTERNET, NotificationSnackBar.Type.fromValue("NO_INTERNET"))
        assertNull(NotificationSnackBar.Type.fromValue("celebration"))
        assertNull(NotificationSnackBar.Type.fromValue(null))

        SnackBarFactory.setAutoDismiss(true)
        val snackBar = SnackBarFactory.showSnackBar(SnackBarFactory.Config(container, null, NotificationSnackBar.Type.SUCCESSFUL))
        assertEquals(context.getString(net.wellavik.launcher.R.string.snackbar_successful), snackBar.text.toString())
        assertTrue(snackBar.isShowing())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SnackBarFactory.AUTO_DISMISS_MS))
        assertFalse(snackBar.isShowing())
        assertEquals(0, container.childCount)
        assertEquals(View.VISIBLE, snackBar.visibility)
    }
}
