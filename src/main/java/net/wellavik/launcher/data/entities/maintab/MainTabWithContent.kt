package net.wellavik.launcher.data.entities.maintab

import android.net.Uri

/**
 * A tab that shows content of its own, at its URL.
 */
interface MainTabWithContent {
    fun getAnalyticsEvent(): String?
    fun getUrl(): Uri
    fun getBadge(): Int? = null
    fun getDefaultBadge(): Int = 0
}
