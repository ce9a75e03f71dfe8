/*
 * Tints the pagination footer's progress spinner with the primary colour, then shows or hides the
 * footer according to the presenter. The progress bar is looked up once, when the holder is built.
 * Each call to bind repeats the tint and reads isFullyLoaded again, so binding after the presenter
 * changes updates the footer.
 */
package net.wellavik.launcher.presentation.screens.providers.vendors.adapter

import android.view.View
import android.widget.ProgressBar
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.providers.VendorDirectoryView
import net.wellavik.libraries.android.extensions.ContextUtils
import net.wellavik.libraries.android.extensions.ViewUtils

class PaginationLoadingHolder(val itemView: View) {

    var paginationLoading: ProgressBar = itemView.findViewById(R.id.paginationLoading)

    fun bind(presenter: VendorDirectoryView) {
        // If tinting or toggling visibility fails, the error is printed and swallowed, and the
        // footer keeps whatever state it had before.
        try {
            paginationLoading.indeterminateDrawable.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextUtils.getColor(itemView.context, R.color.color_primary),
                    BlendModeCompat.SRC_IN
                )
            )
            // The footer is visible only while the search's result is not all loaded.
            ViewUtils.setVisible(itemView, !presenter.isFullyLoaded())
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}
