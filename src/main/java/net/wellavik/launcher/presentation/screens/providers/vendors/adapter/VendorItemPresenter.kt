package net.wellavik.launcher.presentation.screens.providers.vendors.adapter

import net.wellavik.launcher.databinding.ItemListVendorExpandedBinding
import net.wellavik.launcher.presentation.screens.providers.VendorDirectoryView
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.planner.ui.views.check.CheckView

/**
 * A vendor row: its photos (the last page shows the vendor's name and logo), name, location and
 * favourite heart.
 */
class VendorItemPresenter(private val binding: ItemListVendorExpandedBinding) {

    /**
     * A tap on the row or a photo tracks the vendor's click with [presenter] and calls
     * [onItemClick]; a tap on the heart calls [onHeartClick] with it.
     */
    fun bind(
        vendor: Provider.Vendor,
        presenter: VendorDirectoryView,
        onItemClick: () -> Unit,
        onHeartClick: (CheckView) -> Unit
    ) {
        val onClick = {
            vendor.tracking?.let { presenter.trackVendorView(vendor.id.toString(), it) }
            onItemClick()
        }
        with(binding) {
            name.text = vendor.name
            location.text = vendor.location
            photos.adapter = VendorPhotoPagerAdapter(vendor.photos, vendor.name, vendor.logo, onClick)
            heart.setChecked(vendor.saved)
            heart.setOnClickListener { onHeartClick(heart) }
            root.setOnClickListener { onClick() }
        }
    }
}
