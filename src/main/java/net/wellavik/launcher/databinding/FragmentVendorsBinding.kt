/*
 * Gives typed access to the vendors screen's views. inflate builds the layout once and looks each
 * view up by id, so callers get the coordinator root, app bar, collapsing toolbar, toolbar, title
 * and vendor list together.
 */
package net.wellavik.launcher.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import net.wellavik.launcher.R

/**
 * View binding of layout fragment_vendors.
 */
class FragmentVendorsBinding private constructor(
    val rootView: CoordinatorLayout,
    val header: AppBarLayout,
    val toolbarLayout: CollapsingToolbarLayout,
    val toolbar: Toolbar,
    val toolbarTitle: TextView,
    val rvVendors: RecyclerView
) {
    val root: View
        get() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentVendorsBinding {
            // It always inflates unattached so the call returns the layout's own root, which the
            // cast needs; parent still supplies the layout params.
            val root = inflater.inflate(R.layout.fragment_vendors, parent, false) as CoordinatorLayout
            if (attachToParent) parent?.addView(root)
            // requireViewById throws when an id is absent, so a layout missing any of these views
            // fails here.
            return FragmentVendorsBinding(
                root,
                ViewCompat.requireViewById(root, R.id.header),
                ViewCompat.requireViewById(root, R.id.toolbarLayout),
                ViewCompat.requireViewById(root, R.id.toolbar),
                ViewCompat.requireViewById(root, R.id.toolbarTitle),
                ViewCompat.requireViewById(root, R.id.rvVendors)
            )
        }
    }
}
