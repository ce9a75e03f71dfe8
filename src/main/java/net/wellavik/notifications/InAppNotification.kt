/*
 * Builds a vertical view holding a title, a message and an optional close text, coloured from app
 * resources. show attaches it to a container at the top at full width. dismiss detaches it from
 * whatever parent holds it.
 */
package net.wellavik.notifications

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import net.wellavik.launcher.R

/**
 * A notification shown inside the app, at the top of its container: a title, a message and, for
 * [ActionButton.DEFAULT], a button that closes it.
 */
class InAppNotification(context: Context, title: String?, message: String?, actionButton: ActionButton) :
    LinearLayout(context) {

    /**
     * NONE leaves out the close text, so the notification stays until dismiss is called from code.
     */
    enum class ActionButton { DEFAULT, NONE }

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.notification_default_bg))
        val textColor = ContextCompat.getColor(context, R.color.notification_text)
        // A null title or message still adds a TextView, which then shows no text.
        addView(TextView(context).apply { text = title; setTextColor(textColor) })
        addView(TextView(context).apply { text = message; setTextColor(textColor) })
        if (actionButton == ActionButton.DEFAULT) {
            addView(TextView(context).apply {
                setText(R.string.in_app_notification_action)
                setTextColor(textColor)
                setOnClickListener { dismiss() }
            })
        }
    }

    /**
     * Does nothing when the view is not attached, so calling it again has no effect.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }

    companion object {
        fun show(container: ViewGroup, title: String?, message: String?, actionButton: ActionButton): InAppNotification {
            val notification = InAppNotification(container.context, title, message, actionButton)
            container.addView(
                notification,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP),
            )
            // Returned so the caller can dismiss it later.
            return notification
        }
    }
}
