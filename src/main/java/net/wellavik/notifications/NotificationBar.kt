/*
 * A horizontal bar whose message fills the remaining width, with the close text at the end. Taps
 * go to the Listener, which decides what the action string means and whether the bar goes away.
 * show and hide only toggle visibility, so isShowing also requires the bar to be attached to a
 * parent.
 */
package net.wellavik.notifications

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import net.wellavik.launcher.R

/**
 * A bar of one [type] with a message and a close button: a tap on the message passes the bar's
 * action on, the close button closes it.
 */
class NotificationBar(
    context: Context,
    message: String,
    heightDp: Int,
    private val action: String,
    private val type: String,
    private val listener: Listener,
) : LinearLayout(context) {

    interface Listener {
        fun onActionClick(url: String)

        fun onCloseClick()
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // heightDp is converted to pixels; for example, 48 at density 2.0 gives a minimum of 96
        // px.
        minimumHeight = (heightDp * resources.displayMetrics.density).toInt()
        setBackgroundColor(ContextCompat.getColor(context, R.color.notification_default_bg))
        addView(TextView(context).apply {
            text = message
            setTextColor(ContextCompat.getColor(context, R.color.notification_text))
            // The bar's action string is handed over as the url argument.
            setOnClickListener { listener.onActionClick(action) }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(TextView(context).apply {
            setText(R.string.notification_bar_close)
            setTextColor(ContextCompat.getColor(context, R.color.notification_text))
            // Only notifies the listener; the bar does not hide or remove itself.
            setOnClickListener { listener.onCloseClick() }
        })
    }

    fun getType(): String = type

    fun isShowing(): Boolean = parent != null && visibility == View.VISIBLE

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        // GONE, so the bar takes no space while hidden.
        visibility = View.GONE
    }
}
