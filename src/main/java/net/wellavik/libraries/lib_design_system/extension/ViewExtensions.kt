/*
 * Shows the view when the condition holds, otherwise sets it GONE.
 */
package net.wellavik.libraries.lib_design_system.extension

import android.view.View
import net.wellavik.libraries.android.extensions.visibleOrGone

fun View.showIf(condition: Boolean) = visibleOrGone(condition)
