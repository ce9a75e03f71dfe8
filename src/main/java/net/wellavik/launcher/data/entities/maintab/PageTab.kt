package net.wellavik.launcher.data.entities.maintab

import android.net.Uri
import java.util.regex.Pattern

/**
 * A tab that shows its page of the web host.
 */
class PageTab(
    id: Int,
    title: Int,
    icon: Int,
    position: Int,
    analyticsEvent: String?,
    pattern: Pattern,
    homeUri: Uri,
) : SectionMainTab(id, title, icon, position, analyticsEvent, pattern, homeUri), WebTab
