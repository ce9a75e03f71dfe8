/*
 * Renders each LinkItem as a card with an icon, a title and a subtitle, using a single view type.
 * The icon falls back to a tinted placeholder, and an empty title or subtitle hides its view.
 * Tapping a card that has a url passes that url and the item's event to onItemClick. Because views
 * are recycled, each bind resets the tint and the click listener left from the previous item.
 */
package net.wellavik.planner.ui.fragments.linkslayer.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import net.wellavik.libraries.android.extensions.ContextUtils
import net.wellavik.libraries.android.extensions.ViewUtils
import net.wellavik.planner.ui.R
import net.wellavik.planner.ui.databinding.ViewHolderLinkCardBinding
import net.wellavik.planner.ui.extensions.setOnSafeClickListener
import net.wellavik.planner.ui.fragments.linkslayer.model.LinkItem
import net.wellavik.planner.ui.fragments.linkslayer.model.LinksLayer

/**
 * onItemClick may be null, in which case taps on cards have no effect.
 */
class LinkCardAdapter(
    private val items: List<LinkItem>,
    private val onItemClick: ((url: String, event: LinksLayer.TrackingEvent?) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class LinkCardViewHolder(val binding: ViewHolderLinkCardBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: LinkItem) = with(binding) {
            // The color filter is cleared first because a recycled view may still carry the
            // placeholder tint from an earlier item.
            item.icon?.let {
                binding.icon.clearColorFilter()
                binding.icon.setImageResource(it)
            } ?: binding.icon.applyPlaceholderTint()

            // The title view is hidden when the title is null or empty.
            if (item.title.isNullOrEmpty()) ViewUtils.hide(title)
            else {
                ViewUtils.show(title)
                title.text = item.title
            }
            if (item.subtitle.isNullOrEmpty()) ViewUtils.hide(subtitle)
            else {
                ViewUtils.show(subtitle)
                subtitle.text = item.subtitle
            }

            root.apply {
                // Clears any click listener left from a previous item; a card with no url gets no
                // new listener.
                setOnClickListener(null)
                item.url?.let { url ->
                    setOnSafeClickListener { onItemClick?.invoke(url, item.event) }
                }
            }
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ViewHolderLinkCardBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LinkCardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? LinkCardViewHolder)?.bind(items[position])
    }

    /**
     * Shows the placeholder drawable. SRC_IN keeps its shape and paints it in the placeholderTint
     * color.
     */
    private fun ImageView.applyPlaceholderTint() {
        setImageResource(R.drawable.placeholderIcon)
        setColorFilter(
            ContextUtils.getColor(context, R.color.placeholderTint),
            PorterDuff.Mode.SRC_IN
        )
    }
}
