package net.wellavik.notifications

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Puts snack bars and notification bars into their containers. While auto-dismiss is on, each
 * one leaves after [AUTO_DISMISS_MS].
 */
object SnackBarFactory {
    const val AUTO_DISMISS_MS = 4000L

    private var autoDismiss = true
    private val handler = Handler(Looper.getMainLooper())

    class Config(
        val container: ViewGroup,
        val message: String? = null,
        val type: NotificationSnackBar.Type,
        val gravity: Int = Gravity.BOTTOM,
        val marginTop: Int = 0,
        val marginBottom: Int = 0,
    )

    fun setAutoDismiss(enabled: Boolean) {
        autoDismiss = enabled
    }

    fun showSnackBar(config: Config): NotificationSnackBar {
        val snackBar = NotificationSnackBar(config.container.context, config.message, config.type)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            config.gravity,
        )
        params.topMargin = config.marginTop
        params.bottomMargin = config.marginBottom
        config.container.addView(snackBar, params)
        if (autoDismiss) {
            handler.postDelayed({ snackBar.dismiss() }, AUTO_DISMISS_MS)
        }
        return snackBar
    }

    fun showNotificationBar(
        container: ViewGroup,
        message: String,
        heightDp: Int,
        action: String,
        type: String,
        listener: NotificationBar.Listener,
    ): NotificationBar {
        val bar = NotificationBar(container.context, message, heightDp, action, type, listener)
        container.addView(bar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (autoDismiss) {
            handler.postDelayed({ bar.hide() }, AUTO_DISMISS_MS)
        }
        return bar
    }
}
