/*
 * Inflates activity_main and looks up its views by id once, handing them out as typed fields. The
 * two included layouts are wrapped by their own bindings, bound to each include's root.
 * requireViewById throws if an id is missing, so a layout that drops one fails here.
 */
package net.wellavik.launcher.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import net.wellavik.launcher.R

/**
 * View binding of layout activity_main.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val slidingUpPanelLayout: SlidingUpPanelLayout,
    val headerView: View,
    val progressContainer: FrameLayout,
    val loadingView: ProgressBar,
    val includeFloatingButtonsSection: FloatingButtonsSectionBinding,
    val includeMenuMore: MenuMoreBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The layout is inflated with no parent, so the caller must set root as its content.
            // The cast fails if the layout's root is not a FrameLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(
                root,
                ViewCompat.requireViewById(root, R.id.slidingUpPanelLayout),
                ViewCompat.requireViewById(root, R.id.headerView),
                ViewCompat.requireViewById(root, R.id.progressContainer),
                ViewCompat.requireViewById(root, R.id.loadingView),
                FloatingButtonsSectionBinding.bind(ViewCompat.requireViewById(root, R.id.includeFloatingButtonsSection)),
                MenuMoreBinding.bind(ViewCompat.requireViewById(root, R.id.includeMenuMore))
            )
        }
    }
}
