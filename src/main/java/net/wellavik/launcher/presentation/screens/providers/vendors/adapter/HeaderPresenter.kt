package net.wellavik.launcher.presentation.screens.providers.vendors.adapter

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.providers.VendorDirectoryView

/**
 * The vendor list's header: how many vendors the search of [presenter]'s category finds.
 */
class HeaderPresenter(private val presenter: VendorDirectoryView, itemView: View) {

    private val total: TextView = ViewCompat.requireViewById(itemView, R.id.vendorsTotal)

    fun setVendorTotal(vendorTotal: Int) {
        total.text = total.context.getString(R.string.vendors_total, presenter.title, vendorTotal)
    }
}
