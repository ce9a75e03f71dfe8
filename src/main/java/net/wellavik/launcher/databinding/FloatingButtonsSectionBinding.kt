/*
 * Wraps a floating_buttons_section view that is already inflated and resolves its child views by
 * id into typed fields. Unlike the other two bindings, it never inflates anything.
 * ActivityMainBinding.inflate passes it the root of activity_main's include.
 */
package net.wellavik.launcher.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.cpiz.android.bubbleview.BubbleTextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.makeramen.roundedimageview.RoundedImageView
import net.wellavik.launcher.R

/**
 * View binding of layout floating_buttons_section (activity_main's includeFloatingButtonsSection).
 */
class FloatingButtonsSectionBinding private constructor(
    val root: View,
    val rlFloatingButtons: RelativeLayout,
    val floatingActionButton: FloatingActionButton,
    val floatingCenterTextView: TextView,
    val roundedImageViewPusher: RoundedImageView,
    val badgePusher: TextView,
    val bubblePusher: BubbleTextView,
    val flBottomSnackBar: FrameLayout,
    val tabBar: TabLayout,
    val bottomNavigation: BottomNavigationView
) {
    companion object {
        /**
         * Each requireViewById searches under root and throws IllegalArgumentException when the id
         * is absent. All nine ids must stay in the layout, and the first missing one makes the
         * whole bind fail.
         */
        fun bind(root: View) = FloatingButtonsSectionBinding(
            root,
            ViewCompat.requireViewById(root, R.id.rlFloatingButtons),
            ViewCompat.requireViewById(root, R.id.floatingActionButton),
            ViewCompat.requireViewById(root, R.id.floatingCenterTextView),
            ViewCompat.requireViewById(root, R.id.roundedImageViewPusher),
            ViewCompat.requireViewById(root, R.id.badgePusher),
            ViewCompat.requireViewById(root, R.id.bubblePusher),
            ViewCompat.requireViewById(root, R.id.flBottomSnackBar),
            ViewCompat.requireViewById(root, R.id.tabBar),
            ViewCompat.requireViewById(root, R.id.bottomNavigation)
        )
    }
}
