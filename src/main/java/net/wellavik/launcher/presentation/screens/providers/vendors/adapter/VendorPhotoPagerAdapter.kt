/*
 * Backs a ViewPager with one photo page per image URL, inflating each page straight into the
 * container. The final page can carry an overlay with text and an icon. Every page passes taps to
 * an optional callback. Pages are matched to their keys by identity, because instantiateItem
 * returns the inflated root view itself.
 */
package net.wellavik.launcher.presentation.screens.providers.vendors.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import net.wellavik.launcher.databinding.ItemVendorPhotoPagerBinding
import net.wellavik.libraries.lib_design_system.extension.showIf
import net.wellavik.planner.ui.extensions.loadImage
import net.wellavik.planner.ui.extensions.setOnClick

class VendorPhotoPagerAdapter(
    private val urlList: List<String>,
    private val lastText: String?,
    private val lastIconUrl: String?,
    private val onPageClick: (() -> Unit)?
) : PagerAdapter() {

    private lateinit var layoutInflater: LayoutInflater

    override fun getCount(): Int {
        return urlList.size
    }

    override fun isViewFromObject(view: View, anotherView: Any): Boolean {
        return view === anotherView
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        // The inflater is created from the first container's context and reused for every later
        // page.
        if (!::layoutInflater.isInitialized) {
            layoutInflater = LayoutInflater.from(container.context)
        }

        // Passing true adds the page to the container here; destroyItem removes that same view
        // later.
        val binding: ItemVendorPhotoPagerBinding = ItemVendorPhotoPagerBinding.inflate(layoutInflater, container, true)
        // Only the page whose position equals size - 1 gets showLast; with three URLs, that is
        // position 2.
        bindItem(binding, urlList[position], position == urlList.size - 1)
        return binding.root
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    private fun bindItem(binding: ItemVendorPhotoPagerBinding, url: String, showLast: Boolean) {
        binding.image.loadImage(url, true)
        // The "last" overlay is only shown on the final page and when both text and icon are available
        binding.lastContainer.showIf(showLast && lastText != null && lastIconUrl != null)
        binding.lastText.text = lastText
        binding.lastIcon.loadImage(lastIconUrl)
        // Set on every page's root, so tapping any photo calls onPageClick when it is given.
        binding.root.setOnClick { onPageClick?.invoke() }
    }
}
