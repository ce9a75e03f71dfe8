/*
 * Inflates dialog_login and resolves its app bar, toolbar and container by id into fields. It
 * throws if any of those ids is missing from the layout.
 */
package net.wellavik.launcher.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import net.wellavik.launcher.R

/**
 * View binding of layout dialog_login.
 */
class DialogLoginBinding private constructor(
    val root: View,
    val appBarLayout: AppBarLayout,
    val toolbar: Toolbar,
    val container: RelativeLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogLoginBinding {
            // With no parent, the root's layout_* attributes from the XML are not applied until a
            // caller adds it to one.
            val root = inflater.inflate(R.layout.dialog_login, null, false)
            return DialogLoginBinding(
                root,
                ViewCompat.requireViewById(root, R.id.appBarLayout),
                ViewCompat.requireViewById(root, R.id.toolbar),
                ViewCompat.requireViewById(root, R.id.container)
            )
        }
    }
}
