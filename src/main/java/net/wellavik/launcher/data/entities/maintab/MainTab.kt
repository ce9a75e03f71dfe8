package net.wellavik.launcher.data.entities.maintab

import android.net.Uri

/**
 * One tab of the main screen's tab bar: its id, title and icon resources.
 */
abstract class MainTab(val id: Int, val title: Int, val icon: Int) {

    /**
     * Whether the URL belongs to this tab. Tabs without a page match none.
     */
    open fun matches(uri: Uri): Boolean = false
}
