package net.wellavik.launcher.data.entities.maintab

import android.net.Uri
import java.util.regex.Pattern

/**
 * A tab for a section of the web host: URLs whose path matches its pattern belong to it. Its
 * screen sits at its position among the section tabs, or at its id as a custom position.
 */
abstract class SectionMainTab(
    id: Int,
    title: Int,
    icon: Int,
    val position: Int,
    private val analyticsEvent: String?,
    val pattern: Pattern,
    val homeUri: Uri,
) : MainTab(id, title, icon), MainTabWithContent {

    val defaultPosition: Int
        get() = position

    val customPosition: Int
        get() = id

    override fun matches(uri: Uri): Boolean = pattern.matcher(uri.path.orEmpty()).matches()

    override fun getAnalyticsEvent(): String? = analyticsEvent

    override fun getUrl(): Uri = homeUri
}
