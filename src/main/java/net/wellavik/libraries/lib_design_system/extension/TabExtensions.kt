package net.wellavik.libraries.lib_design_system.extension

import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.google.android.material.tabs.TabLayout
import net.wellavik.launcher.R

/**
 * A tab of the app's design: icon over title, with a badge in its top corner.
 */
fun TabLayout.newDesignSystemTab(): TabLayout.Tab = newTab().setCustomView(R.layout.design_system_tab)

fun TabLayout.Tab.setTabIcon(@DrawableRes icon: Int): TabLayout.Tab = setIcon(icon)

/**
 * Shows [text] in the tab's badge; null or empty text hides the badge.
 */
fun TabLayout.Tab.setBadgeText(text: String?) {
    customView?.findViewById<TextView>(R.id.tabBadge)?.let {
        it.text = text
        it.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/**
 * Shows [count] in the tab's badge, or hides the badge when it is not positive.
 */
fun TabLayout.Tab.showBadge(count: Int) = setBadgeText(count.takeIf { it > 0 }?.toString())
