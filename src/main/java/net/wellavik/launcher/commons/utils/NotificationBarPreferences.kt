package net.wellavik.launcher.commons.utils

import android.content.Context
import net.wellavik.launcher.commons.data.utils.PrefsHelper

/**
 * What the user did with the notification bar of each type: a closed type is not shown again; a
 * click is recorded and the type can still show.
 */
object NotificationBarPreferences {
    private const val CLICKED = "clicked"
    private const val CLOSED = "closed"

    private fun key(type: String) = "NotificationBar\$$type"

    fun shouldShow(context: Context, type: String): Boolean = PrefsHelper.getString(context, key(type)) != CLOSED

    fun markClicked(context: Context, type: String) = PrefsHelper.setString(context, key(type), CLICKED)

    fun markClosed(context: Context, type: String) = PrefsHelper.setString(context, key(type), CLOSED)
}
