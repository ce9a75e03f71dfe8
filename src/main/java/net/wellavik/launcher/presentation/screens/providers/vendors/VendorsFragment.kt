/*
 * Shows the vendor list for one category, given by a group and sector ID, or for a broad search
 * text. Loading, filtering and favourites are left to a VendorsPresenter that gets this fragment
 * as its UI. The fragment passes back navigation, filters and web views to the hosting activity,
 * which must be a ProvidersFragmentHost. Calls must come in this order: onAttach sets the host,
 * onCreate builds the presenter from the arguments that buildArguments writes, and onCreateView
 * sets up the toolbar, list and adapter before it asks for vendors. Group, sector, title and city
 * are shared with other screens through VendorsSearchState, and pausing and resuming only run
 * while this fragment is the current one in PlannerDeepNavigation.
 */
package net.wellavik.launcher.presentation.screens.providers.vendors

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import java.util.ArrayList
import java.util.LinkedHashSet

import net.wellavik.core_navigation.navigation_structure.interfaces.NavigationScreen
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.commons.utils.MessageUtils
import net.wellavik.launcher.databinding.FragmentVendorsBinding
import net.wellavik.launcher.presentation.base.mvvm.BaseViewModel
import net.wellavik.launcher.presentation.core.BaseFragment
import net.wellavik.launcher.presentation.screens.main.MainActivity
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.providers.ProvidersFragmentHost
import net.wellavik.launcher.presentation.screens.providers.ProvidersHostView
import net.wellavik.launcher.presentation.screens.providers.VendorDirectoryView
import net.wellavik.launcher.presentation.screens.providers.vendors.adapter.VendorsAdapter
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.libraries.android.extensions.drawable
import net.wellavik.libraries.android.extensions.hide
import net.wellavik.libraries.android.extensions.show
import net.wellavik.planner.ui.extensions.dp
import net.wellavik.planner.ui.views.connectionerror.ErrorStateAction

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

/**
 * Serves two callers: the host drives it through the ProvidersHostView methods, and the navigation
 * stack calls the NavigationScreen callbacks onEnter, onReturn, onExit, onLeave and onBackground.
 */
open class VendorsFragment :
    BaseFragment(),
    ProvidersHostView,
    NavigationScreen {

    /**
     * Non-null only between onCreateView and onDestroyView; methods that run outside that window
     * use binding?. and do nothing.
     */
    private var binding: FragmentVendorsBinding? = null
    private val trackingManager: TrackingHelper by inject()
    private val geolocationManager: GeolocationManager by inject()
    private val deepNavigation: PlannerDeepNavigation by inject()

    /**
     * Assigned in onCreate; the sectorId, groupId and title getters below check isInitialized and
     * return null until then.
     */
    override lateinit var vendorsPresenter: VendorDirectoryView
    private var adapter: VendorsAdapter? = null
    /**
     * Koin's inject is lazy, so the fragment-scoped BaseViewModel is fetched only when the login
     * callback first touches userState.
     */
    private val userState: UserState by inject {
        parametersOf(ViewModelProvider(this).get(BaseViewModel::class.java))
    }
    /**
     * Set in onAttach and null before it, so every navigation call goes through navigator?. and
     * does nothing until the fragment is attached.
     */
    private var navigator: ProvidersFragmentHost? = null
    var layoutManager: LinearLayoutManager? = null
    /**
     * Running sum of vertical scroll deltas; only used when the collapsing header feature flag is
     * off.
     */
    private var scrollOffset: Int = 0
    /**
     * Created only when isWeddingReady is on; while it is null, updateFilterButton changes
     * nothing.
     */
    var filterButton: Button? = null
    /**
     * Set by the companion factories right after construction and passed to the presenter as
     * chatEntry in onCreate; a fragment made any other way passes null.
     */
    internal var chatManager: ChatManager? = null
    /** The host's login for a heart tapped while logged out, in place of this screen's own dialog. */
    internal var onLoginRequested: (() -> Unit)? = null
    /**
     * Computed once on first access; null when the activity is not an AppCompatActivity, and it
     * stays null after that.
     */
    private val loginDialog: LoginDialogManager? by lazy {
        (activity as? AppCompatActivity)?.let { LoginDialogManager(it) }
    }

    override val sectorId: String?
        get() = if (::vendorsPresenter.isInitialized) vendorsPresenter.currentSectorId() else null

    override val groupId: String?
        get() = if (::vendorsPresenter.isInitialized) vendorsPresenter.groupId else null

    override val title: String?
        get() = if (::vendorsPresenter.isInitialized) vendorsPresenter.title else null

    /**
     * A host that is not a MainActivity makes the cast throw; the catch prints it, the main view
     * stays unbound, and the toolbar height is still set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try {
            mainView = (activity as MainActivity).getMainView()
            bindMainView()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        toolbarHeight = 56f.dp
    }

    /**
     * Fails fast with a ClassCastException when the attaching context does not implement
     * ProvidersFragmentHost.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        navigator = try {
            context as ProvidersFragmentHost
        } catch (castException: ClassCastException) {
            throw ClassCastException("$context must implement ProvidersNavigator!")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getString with a default also returns the default for a key stored as null, so a
        // broad search built with null IDs gives groupId "" and sectorId "".
        val args = arguments ?: throw IllegalArgumentException("Missing arguments to start the VendorsFragment!")
        val groupIdExtra = args.getString(GROUP_ID_KEY, "")
        val sectorIdExtra = args.getString(SECTOR_ID_KEY, "")
        // The presenter keeps this fragment as ui and calls back into the ProvidersHostView
        // methods below.
        vendorsPresenter = VendorsPresenter(
            ui = this,
            groupId = groupIdExtra,
            sectorId = sectorIdExtra,
            title = args.getString(TITLE_KEY, ""),
            deepLink = args.getString(DEEP_LINK_KEY, ""),
            broadSearch = args.getString(BROAD_SEARCH_KEY, ""),
            trackingManager = trackingManager,
            geolocationManager = geolocationManager,
            deepNavigation = deepNavigation,
            chatEntry = chatManager
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentVendorsBinding.inflate(inflater, container, false)
        with(binding!!) {
            setupCollapsingHeader(rootView, header, toolbar)

            // The pending city is used once: it goes to the presenter and is then cleared, so a
            // later onCreateView does not apply it again.
            if (FeatureFlags.isWeddingReady) {
                geolocationManager.pendingCity?.let { vendorsPresenter.updateCity(it) }
                geolocationManager.pendingCity = null
            }

            // Toolbar, list and adapter are set up before loadVendors, so the presenter's results
            // have an adapter to show them in.
            setupToolbar()
            setupRecyclerView()
            vendorsPresenter.loadVendors()

            // Starts with the plain filter label and the empty style, whatever filters were active
            // before.
            updateFilterButton(0)
            return rootView
        }
    }

    /**
     * Does nothing without a context. A tap on the toolbar scrolls the list to the top, and the
     * navigation icon goes back through the host.
     */
    private fun setupToolbar() {
        context?.let { ctx ->
            toolbar?.apply {
                setNavigationIcon(R.drawable.prism_ic_back)
                setNavigationOnClickListener { navigator?.navigateBack() }
                setOnClickListener { scrollToTop() }
            }

            if (FeatureFlags.isWeddingReady) {
                // With the wedding flag on, the filter entry is a custom button set as the action
                // view of the R.id.filter menu item, and its own click listener opens the filters.
                filterButton = createFilterButton(ctx).apply {
                    setText(R.string.title_filter)
                    setOnClickListener { openFilters() }
                    background = ctx.drawable(R.drawable.selector_toolbar_filters_empty)
                }

                toolbar?.apply {
                    val spacing = ctx.resources.getDimensionPixelOffset(R.dimen.spacing_small)
                    setPadding(0, 0, spacing, 0)
                    inflateMenu(R.menu.extended_filters)
                    menu.findItem(R.id.filter).actionView = filterButton
                }
            } else {
                toolbar?.inflateMenu(R.menu.filters)
            }

            // Only R.id.filter is handled, which in practice means the plain filters menu;
            // returning false leaves other items to default handling.
            toolbar?.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.filter -> {
                        openFilters()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Sends the presenter's current filter parameters, the title and the city from the shared
     * search state.
     */
    override fun openFilters() {
        navigator?.apply {
            showFilters(vendorsPresenter.filterParams(), vendorsPresenter.title, VendorsSearchState.currentCity())
        }
    }

    private fun createFilterButton(context: Context): Button {
        // The style resource is passed as defStyleRes, and the 13f text size is read as sp by
        // TextView.setTextSize(float).
        return Button(context, null, 0, R.style.font_small_semibold).apply {
            isAllCaps = false
            gravity = Gravity.CENTER
            val horizontalPadding = context.resources.getDimensionPixelOffset(R.dimen.spacing_large)
            val verticalPadding = context.resources.getDimensionPixelOffset(R.dimen.spacing_small)
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            textSize = 13f
        }
    }

    /**
     * Clears the presenter's scrolled flag and resets the shared search state before pausing.
     */
    override fun onLeave() {
        super.onLeave()
        vendorsPresenter.setScrolled(false)
        VendorsSearchState.reset()
        pauseScreen()
    }

    override fun onResume() {
        super.onResume()
        resumeScreen()
    }

    override fun onPause() {
        // The presenter is stopped before pausing and before super.onPause.
        vendorsPresenter.stop()
        pauseScreen()
        super.onPause()
    }

    override fun onBackground() {
        super.onBackground()
        VendorsSearchState.reset()
        pauseScreen()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so later calls such as showTitle or scrollToTop have no effect until
        // the next onCreateView.
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under plain keys, not the class-prefixed argument keys from the companion.
        outState.putString("title", vendorsPresenter.title)
        outState.putString("sectorId", vendorsPresenter.currentSectorId())
        outState.putString("deepLink", vendorsPresenter.currentDeepLink())
    }

    override fun refreshMainView() {
        // The main view is released before it is bound again, so it is never bound twice.
        releaseMainView()
        bindMainView()
    }

    override fun refreshVendors() {
        vendorsPresenter.refresh()
    }

    override fun changeCategory(groupId: String?, sectorId: String?, title: String, resetNavigation: Boolean) {
        // Both IDs must be non-empty; otherwise the whole call is ignored, including the title.
        if (!groupId.isNullOrEmpty() && !sectorId.isNullOrEmpty()) {
            showTitle(title)
            VendorsSearchState.updateGroupId(groupId)
            VendorsSearchState.updateSectorId(sectorId)
            VendorsSearchState.updateTitle(title)
            with(vendorsPresenter) {
                updateGroupId(groupId)
                updateSectorId(sectorId)
                // The city is read again from the shared search state, so the reload uses the city
                // chosen last.
                updateCity(VendorsSearchState.currentCity())
                reloadCategory()
            }
            // Under the new planner web view flag only the root tab's back stack is cleared;
            // otherwise the stack pops to the root.
            if (resetNavigation) {
                val navigation = deepNavigation
                if (FeatureFlags.isNewPlannerWebViewReady) {
                    navigation.clearBackStack(navigation.rootTab())
                } else {
                    navigation.popToRoot()
                }
            }
        }
    }

    private fun setupRecyclerView() {
        with(binding ?: return) {
            with(rvVendors) {
                // The list stays hidden until onVendorsLoaded shows it.
                hide()
                setHasFixedSize(false)
                val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                // Inside with(rvVendors) a bare layoutManager means the RecyclerView's own
                // property, so the fragment's field needs the explicit this@VendorsFragment.
                this@VendorsFragment.layoutManager = manager
                layoutManager = manager
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        when (newState) {
                            // Only the start of a user drag sets the scrolled flag; onLeave clears
                            // it again.
                            RecyclerView.SCROLL_STATE_DRAGGING -> vendorsPresenter.setScrolled(true)
                            else -> {
                                /* Nothing to do */
                            }
                        }
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        if (!FeatureFlags.isCollapsingHeaderReady) {
                            // Adds up signed deltas: scrolling down 30 and then up 10 leaves an
                            // offset of 20 for scrollOffsetFrom.
                            scrollOffset += dy
                            scrollOffsetFrom(scrollOffset)
                        }
                    }
                })
            }

            header.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                if (verticalOffset != 0) vendorsPresenter.setScrolled(true)
            })

            setupAdapter()
        }
    }

    override fun setupAdapter() {
        // The callback gets the tapped position and its check view. A logged-in user who taps a
        // checked heart opens that vendor's favourites category. An unchecked heart is checked at
        // once and unchecked again if saving fails. A logged-out user goes to onLoginRequested
        // when the host sets it, because its Unit result ends the elvis chain; the dialog is only
        // used when onLoginRequested is null.
        val adapter = VendorsAdapter(vendorsPresenter) { position, checkImageView ->
            // Logged-in users toggle the favourite; anyone else is asked to log in first
            checkImageView.takeIf { UserSession.user().isLogged }?.let { view ->
                if (checkImageView.isChecked()) {
                    navigator?.openFavorites(vendorsPresenter.getVendor(position).favoriteCategoryId)
                } else {
                    view.setChecked(true)
                    vendorsPresenter.saveFavorite(position, onFailed = { view.setChecked(false) })
                }
            } ?: onLoginRequested?.invoke() ?: loginDialog?.let { dialog ->
                dialog.show(
                    {
                        // The login success work is posted to the main looper, so the user state
                        // update and the dismiss run on the main thread after the dialog callback
                        // returns.
                        Handler(Looper.getMainLooper()).post {
                            userState.updateLoginState("true", true)
                            dialog.dismiss()
                        }
                    },
                    null,
                    null,
                    false
                )
            }
        }

        binding?.rvVendors?.adapter = adapter
        // The adapter is also kept here so refreshVendorList and onVendorsLoaded can reach it
        // without the binding.
        this.adapter = adapter
    }

    override fun onEnter(isAnimated: Boolean) {
        super.onEnter(isAnimated)
        // The presenter handles entry first, then the shared state gets its group ID, then
        // resumeScreen runs, but only if this fragment is on top.
        with(vendorsPresenter) {
            onEnter(isAnimated)
            VendorsSearchState.updateGroupId(groupId)
            resumeScreen()
        }
    }

    override fun onReturn() {
        super.onReturn()
        with(vendorsPresenter) {
            onReturn()
            VendorsSearchState.updateGroupId(groupId)
            resumeScreen()
        }
    }

    override fun onExit() {
        super.onExit()
        // Uses clear rather than the reset called by onLeave and onBackground.
        VendorsSearchState.clear()
        pauseScreen()
    }

    override fun openUrl(url: String) {
        // Under the new web view flag the URL opens in the current tab; otherwise it opens with
        // the fixed tab argument 1.
        if (FeatureFlags.isNewPlannerWebViewReady) {
            navigator?.apply {
                openWebView(url, deepNavigation.currentTab())
            }
        } else {
            navigator?.apply {
                openWebView(url, 1)
            }
        }
    }

    override fun currentActivity(): Activity? = activity

    override fun showTitle(title: String) {
        // Sets both the toolbar text view and the collapsing layout's title, so the expanded and
        // collapsed headers match.
        binding?.apply {
            this.toolbarTitle.text = title
            this.toolbarLayout.title = title
        }
    }

    override fun onLocationDisabled() {
        MessageUtils.showMessage(context, R.string.enable_gps)
    }

    override fun openDirectory(url: String) {
        // Only the URL and the current tab are given to the host; the other arguments are null.
        navigator?.apply { directoryWebView(null, null, null, url, deepNavigation.currentTab()) }
    }

    override fun onRetry() {
        vendorsPresenter.onRetry()
    }

    override fun applyFilters(filters: Map<String, Any>, indexPotentialClientReport: Boolean) {
        // The presenter takes the shared city before either path runs.
        vendorsPresenter.updateCity(VendorsSearchState.currentCity())

        // A "url" entry overrides the rest: that URL is loaded and the other filters are not sent.
        // Its value must be a String or the cast throws. The count still uses the whole map, so
        // {"url": u, "faqs": [a]} loads u and shows 1 on the button.
        if (filters.containsKey("url")) {
            vendorsPresenter.loadUrl(filters["url"] as String, false)
        } else {
            // The presenter gets a mutable copy, so it never changes the caller's map.
            vendorsPresenter.applyFilters(filters.toMutableMap(), indexPotentialClientReport)
        }

        applyFilterCount(filters)
    }

    private fun applyFilterCount(filters: Map<String, Any>) {
        updateFilterButton(countActiveFilters(filters))
    }

    /**
     * Only LinkedHashSet and ArrayList values add their size; any other value under a counted key
     * adds zero; other keys are skipped: {"city": x, "availability": set of 2, "faqs": list of 1}
     * gives 3.
     */
    private fun countActiveFilters(filters: Map<String, Any>): Int {
        val countedKeys = listOf("availability", "faqs", "popularPriceRange", "capacityRange", "diversity")
        var counter = 0
        // Keys that are not counted ones are skipped
        for (key in filters.keys) {
            if (!countedKeys.contains(key)) {
                continue
            }

            val filter = filters[key]
            // LinkedHashSet and ArrayList are unrelated types, so each value adds its size at most
            // once.
            if (filter is LinkedHashSet<*>) {
                counter += filter.size
            }

            if (filter is ArrayList<*>) {
                counter += filter.size
            }
        }
        return counter
    }

    /**
     * Does nothing without a context or a filter button. For example, 3 gives the filter label
     * followed by " 3" with the selected background and colours, and 0 gives the bare label with
     * the empty style.
     */
    private fun updateFilterButton(activeFilters: Int) {
        context?.run {
            var text = getString(R.string.title_filter)
            if (activeFilters > 0) text += " $activeFilters"

            filterButton?.let {
                it.text = text

                val textColorId = if (activeFilters < 1) R.color.selector_color_accent_to_white
                else R.color.selector_color_white_to_dark

                it.setBackgroundResource(
                    if (activeFilters < 1) R.drawable.selector_toolbar_filters_empty
                    else R.drawable.selector_toolbar_filters_selected
                )
                context?.let { context ->
                    it.setTextColor(ContextCompat.getColorStateList(context, textColorId))
                }
            }
        }
    }

    override fun pauseScreen() {
        // Only the fragment that is current in the deep navigation runs the base pause, so a
        // covered screen's callbacks do not pause the visible one.
        if (isTopmost()) {
            super.pauseScreen()
        }
    }

    override fun resumeScreen() {
        // Only the fragment on top runs the base resume, for the same reason as pauseScreen.
        if (isTopmost()) {
            super.resumeScreen()
        }
    }

    private fun isTopmost(): Boolean {
        // Compares the navigation's current fragment with this instance.
        return deepNavigation.currentFragment() == this
    }

    override fun scrollToTop() {
        // Jumps straight to the first item with no animation.
        binding?.rvVendors?.scrollToPosition(0)
    }

    override fun onConnectionError(isAnimated: Boolean, trackingInfo: String) {
        // Needs the presenter to implement ErrorStateAction; the cast throws if it does not.
        super.showConnectionError(contentContainer, vendorsPresenter as ErrorStateAction, isAnimated, trackingInfo)
    }

    override fun refreshVendorList() {
        // Asks the adapter to refresh its items but leaves the list's visibility as it is, unlike
        // onVendorsLoaded.
        adapter?.refreshItems()
    }

    override fun onVendorsLoaded() {
        // Rebinds every row and then shows the list that setupRecyclerView hid.
        adapter?.notifyDataSetChanged()
        binding?.rvVendors?.run {
            show()
        }
    }

    override fun openVendorUrl(url: String) {
        // Same tab choice as openUrl: the current tab under the new web view flag, otherwise the
        // fixed argument 1.
        if (FeatureFlags.isNewPlannerWebViewReady) {
            navigator?.apply { openWebView(url, deepNavigation.currentTab()) }
        } else {
            navigator?.apply { openWebView(url, 1) }
        }
    }

    // The main screen's names for a category and the filters chosen on the filters screens
    fun applyNativeFilter(groupId: String?, sectorId: String?, title: String, closeDetail: Boolean) {
        // Marks the change as not coming from the filter screens before the category changes;
        // closeDetail becomes changeCategory's resetNavigation.
        VendorFilters.setFromFilters(false)
        changeCategory(groupId, sectorId, title, closeDetail)
    }

    fun applyResultFilters(filters: Map<String, Any>, clearAll: Boolean) {
        // Marks the change as coming from the filter screens. With clearAll the map is empty, so
        // the presenter gets no filters and the button count drops to 0.
        VendorFilters.setFromFilters(true)
        applyFilters(if (clearAll) emptyMap() else filters, false)
    }

    // The host contract's other names for the parts above
    override fun getVendorDirectory(): VendorDirectoryView = vendorsPresenter
    /**
     * Each of these overrides forwards one host call to the matching method above, or to the
     * presenter, with nothing added.
     */
    override fun setHeader(title: String) = showTitle(title)
    override fun showContent() = onVendorsLoaded()
    override fun refreshHost() = refreshVendorList()
    override fun reloadDirectory() = refreshVendors()
    override fun clearDirectory() = vendorsPresenter.clearVendors()
    override fun dismissHost() {
        // Closing the host means going back through the navigator, which does nothing before
        // onAttach.
        navigator?.navigateBack()
    }

    // Parts of the host contract this screen does not have: a busy state, content apart from the
    // list, a notice, a query and a filter of its own
    override fun setBusy(enabled: Boolean, message: String) {}
    override fun hideBusy() {}
    override fun showDirectory() {}
    override fun hideDirectory() {}
    override fun hideContent() {}
    override fun showNotice(message: String) {}
    override fun setQuery(query: String) {}
    override fun setFilter(filter: String) {}

    companion object {
        /**
         * Each key has the class name as a prefix, so it cannot clash with other entries in the
         * same arguments bundle.
         */
        private val TITLE_KEY = VendorsFragment::class.java.name + ".title"
        private val GROUP_ID_KEY = VendorsFragment::class.java.name + ".groupId"
        private val SECTOR_ID_KEY = VendorsFragment::class.java.name + ".sectorId"
        private val DEEP_LINK_KEY = VendorsFragment::class.java.name + ".deepLink"
        private val BROAD_SEARCH_KEY = VendorsFragment::class.java.name + ".broadSearch"

        fun newBroadSearchInstance(broadSearch: String, chatManager: ChatManager): VendorsFragment {
            val fragment = VendorsFragment()

            // The search text is both the title and the broad search; the null IDs and deep link
            // become "" in onCreate.
            fragment.arguments = buildArguments(broadSearch, null, null, null, broadSearch)
            fragment.chatManager = chatManager

            return fragment
        }

        fun newInstance(
            title: String?,
            groupId: String?,
            sectorId: String?,
            deepLink: String?,
            chatManager: ChatManager
        ): VendorsFragment {
            val fragment = VendorsFragment()
            // A category screen passes null as its broad search, which onCreate reads as "".
            fragment.arguments = buildArguments(title, groupId, sectorId, deepLink, null)
            fragment.chatManager = chatManager

            return fragment
        }

        fun buildArguments(
            title: String?,
            groupId: String?,
            sectorId: String?,
            deepLink: String?,
            broadSearch: String?
        ): Bundle {
            // Null values are stored as they are; onCreate turns each of them into "".
            return Bundle().apply {
                putString(TITLE_KEY, title)
                putString(GROUP_ID_KEY, groupId)
                putString(SECTOR_ID_KEY, sectorId)
                putString(DEEP_LINK_KEY, deepLink)
                putString(BROAD_SEARCH_KEY, broadSearch)
            }
        }
    }
}
