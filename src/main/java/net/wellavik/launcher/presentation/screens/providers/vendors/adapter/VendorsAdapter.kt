package net.wellavik.launcher.presentation.screens.providers.vendors.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.wellavik.launcher.R
import net.wellavik.launcher.databinding.ItemListVendorExpandedBinding
import net.wellavik.launcher.presentation.screens.providers.VendorDirectoryView
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.planner.ui.views.check.CheckView

/**
 * Feeds a RecyclerView with a header row, one row per vendor from the presenter, and a pagination
 * footer. It asks the presenter for more vendors when the last loaded vendor is bound. Positions
 * map to vendor indices by subtracting one: with 3 vendors, itemCount is 5, position 0 is the
 * header, positions 1 to 3 are vendors 0 to 2, and position 4 is the footer. Counts and vendors
 * are read from the presenter on every call, so the adapter keeps no list of its own and needs
 * notify calls to show changes.
 */
class VendorsAdapter(
        private val vendorsPresenter: VendorDirectoryView,
        private val onHeartClick: (Int, CheckView) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_VENDOR = 1
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_LOADING = 2
    }

    /**
     * The header is checked first. With zero vendors, itemCount is 2 and position 1 is the footer,
     * so no vendor row is ever produced.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> VIEW_TYPE_HEADER
            position == itemCount - 1 -> VIEW_TYPE_LOADING
            else -> VIEW_TYPE_VENDOR
        }
    }

    // Header + vendors + pagination footer
    override fun getItemCount(): Int = vendorsPresenter.getVendorCount() + 2

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_list_vendor_header_expanded, viewGroup, false)
                return HeaderViewHolder(view)
            }
            VIEW_TYPE_LOADING -> {
                val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.view_holder_pagination_loading, viewGroup, false)
                LoadingViewHolder(view)
            }
            else -> {
                val binding: ItemListVendorExpandedBinding =
                        ItemListVendorExpandedBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
                VendorViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // Subtracting one skips the header and turns the adapter position into a vendor index.
            VIEW_TYPE_VENDOR -> (holder as VendorViewHolder).bind(position - 1)
            VIEW_TYPE_HEADER -> (holder as HeaderViewHolder).bind()
            else -> (holder as LoadingViewHolder).bind()
        }
    }

    fun getVendor(position: Int): Provider.Vendor = vendorsPresenter.getVendor(position)

    fun refreshFooter() {
        // The footer is always the last position, so only its tint and visibility are bound again.
        notifyItemChanged(itemCount - 1)
    }

    /** Binds the loaded rows again, for a change in their state (such as a favourite saved). */
    fun refreshItems() {
        notifyDataSetChanged()
    }

    /**
     * Takes a vendor index, not an adapter position. The presenter call fires only when the last
     * loaded vendor (vendor count - 1) is bound.
     */
    fun loadMoreIfLast(position: Int) {
        if (position == vendorsPresenter.getVendorCount() - 1) {
            vendorsPresenter.loadMoreVendors()
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each holder builds its presenter on first bind and reuses it when the view is recycled.
         */
        val headerPresenter by lazy { HeaderPresenter(vendorsPresenter, itemView) }

        fun bind() {
            try {
                headerPresenter.setVendorTotal(vendorsPresenter.getVendorTotal())
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    inner class VendorViewHolder(private val viewBinding: ItemListVendorExpandedBinding) :
            RecyclerView.ViewHolder(viewBinding.root), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            vendorsPresenter.setPullToRefresh(false)
            // This passes the adapter position, which still counts the header row, rather than the
            // vendor index that bind uses.
            vendorsPresenter.openVendorAt(adapterPosition)
        }

        val presenter by lazy { VendorItemPresenter(viewBinding) }

        fun bind(position: Int) {

            val vendor: Provider.Vendor = getVendor(position)

            presenter.bind(
                    vendor,
                    vendorsPresenter,
                    onItemClick = { onClick(viewBinding.root) },
                    onHeartClick = { onHeartClick(position, it) })
            // loadMoreVendors is called whenever the last loaded vendor is bound, and that
            // includes rebinds after refreshItems.
            loadMoreIfLast(position)
        }
    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Created lazily, so one PaginationLoadingHolder and one progress-bar lookup serve each
         * recycled footer view.
         */
        val loadingPresenter by lazy { PaginationLoadingHolder(itemView) }

        fun bind() {
            loadingPresenter.bind(vendorsPresenter)
        }
    }
}
