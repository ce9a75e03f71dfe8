package net.wellavik.launcher.data.entities.maintab

import android.net.Uri
import java.util.regex.Pattern

/**
 * A section tab shown by the native screen of its type.
 */
class TypedTab(
    id: Int,
    title: Int,
    icon: Int,
    val type: TabType,
    position: Int,
    analyticsEvent: String?,
    pattern: Pattern,
    homeUri: Uri,
) : SectionMainTab(id, title, icon, position, analyticsEvent, pattern, homeUri), NativeTab {

    enum class TabType {
        HOME,
        VENDORS,
    }
}
