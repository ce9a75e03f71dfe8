package net.wellavik.launcher.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import net.wellavik.launcher.helpers.AnimatedExpandableListView
import net.wellavik.launcher.R

/**
 * View binding of layout menu_more (activity_main's includeMenuMore): its root is the menu layout.
 */
class MenuMoreBinding private constructor(
    val root: LinearLayout,
    val menuLayout: LinearLayout,
    val menuItems: AnimatedExpandableListView
) {
    companion object {
        fun bind(root: View) = (root as LinearLayout).let {
            MenuMoreBinding(it, it, ViewCompat.requireViewById(it, R.id.menuItems))
        }
    }
}
