package net.wellavik.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import backend.BackendStub
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.pusher.PusherServer

/**
 * The host's part of the start, not a test: it launches the app under Robolectric as Android would
 * (the manifest's application, then its launcher activity, or, given `-Dstart.url`, the activity
 * that handles that link), then prints what the screen shows. The backend and pusher stand-ins
 * (stubs/) run on this machine meanwhile, and the domain setting points the app at the pusher's,
 * which passes the rest on to the backend's.
 * README.md says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val backend = BackendStub.start(0)
        val pusher = PusherServer(backend.port)
        val pusherPort = pusher.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("App\$Domain", "app-domain.example:$pusherPort").commit()
        println("== pusher stand-in: app-domain.example:$pusherPort, backend stand-in: port ${backend.port}")
        val url = System.getProperty("start.url").orEmpty()
        val intent = if (url.isEmpty()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.packageName)
        }
        var activity = launch(intent)
        // An activity that only forwards (as the deep-link one does) hands over to the next one.
        while (activity.isFinishing) {
            val next = shadowOf(app).nextStartedActivity ?: break
            activity = launch(next)
        }
        ShadowLooper.idleMainLooper()
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView, 0)
        for (dialog in ShadowDialog.getShownDialogs().filter(Dialog::isShowing)) {
            println("== dialog ${dialog.javaClass.simpleName}")
            print(dialog.window!!.decorView, 0)
        }
        pusher.shutdown()
        backend.stop()
    }

    private fun launch(intent: Intent): Activity {
        val component = intent.component
            ?: RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
                .let { android.content.ComponentName(it.packageName, it.name) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent.setComponent(component)).setup().get()
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val line = StringBuilder("  ".repeat(depth)).append(view.javaClass.simpleName)
        id?.let { line.append(" #").append(it) }
        when (view) {
            is TabLayout -> (0 until view.tabCount).map { view.getTabAt(it)!! }.forEach {
                line.append(if (it.isSelected) " [*" else " [").append(it.text).append(']')
            }
            is WebView -> line.append(" url=").append(shadowOf(view).lastLoadedUrl)
            is TextView -> if (!view.text.isNullOrEmpty()) line.append(" \"").append(view.text).append('"')
        }
        println(line)
        if (view is ViewGroup && view !is WebView) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
        }
    }
}
