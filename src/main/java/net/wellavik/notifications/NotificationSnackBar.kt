package net.wellavik.notifications

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import net.wellavik.launcher.R

/**
 * A snack bar: one line of text in the colour of its [Type]. A type shown without a message has a
 * text of its own.
 */
class NotificationSnackBar(context: Context, message: String?, val type: Type) : TextView(context) {

    enum class Type(val value: String, val background: Int, val defaultMessage: Int?) {
        DEFAULT("default", R.color.notification_default_bg, null),
        SUCCESSFUL("successful", R.color.notification_success_bg, R.string.snackbar_successful),
        NO_INTERNET("no_internet", R.color.notification_no_internet_bg, R.string.snackbar_no_internet);

        companion object {
            /** The type named [value], case-insensitively; null for any other. */
            fun fromValue(value: String?): Type? = values().firstOrNull { it.value.equals(value, ignoreCase = true) }
        }
    }

    init {
        text = message ?: type.defaultMessage?.let { context.getString(it) }
        setBackgroundColor(ContextCompat.getColor(context, type.background))
        setTextColor(ContextCompat.getColor(context, R.color.notification_text))
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    fun isShowing(): Boolean = parent != null && visibility == View.VISIBLE

    fun show() {
        visibility = View.VISIBLE
    }

    fun dismiss() {
        (parent as? android.view.ViewGroup)?.removeView(this)
    }
}
