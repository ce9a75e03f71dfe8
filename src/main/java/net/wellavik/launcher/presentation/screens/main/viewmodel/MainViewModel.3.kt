package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.text.TextUtils
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.core.core_domain_tracking.usecases.trackexperimentinfo.TrackExperimentInfoUseCase
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.data.network.models.vendors.ProvidersCity
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager
import net.wellavik.launcher.commons.legacycode.data.utils.UserUtils
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieData
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.commons.utils.ConnectivityHelper
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.PageTab
import net.wellavik.launcher.data.entities.maintab.PlanningTab
import net.wellavik.launcher.data.entities.maintab.TypedTab
import net.wellavik.launcher.data.entities.maintab.no_content.NoContent
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.community.creatediscussion.CreateDiscussionDialog
import net.wellavik.launcher.presentation.community.creatediscussion.model.DiscussionTypeSelector
import net.wellavik.launcher.presentation.core.NavigableScreen
import net.wellavik.launcher.presentation.core.WebViewModelOwner
import net.wellavik.launcher.presentation.customviews.tools.planning.views.PlanningFragment
import net.wellavik.launcher.presentation.screens.chat.ChatSource
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.filters.FiltersActivity
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.presentation.vendors.filters.expanded.FiltersExpandedActivity
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.UrlUtils
import net.wellavik.libraries.lib_design_system.extension.newDesignSystemTab
import net.wellavik.libraries.lib_design_system.extension.setTabIcon
import net.wellavik.libs.lib_pusher.PusherClient
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableOwner
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.lib.legacy.LegacyScreenHost
import net.wellavik.planner.multi.guestlist.presentation.fragments.home.GuestListFragment
import net.wellavik.planner.multi.guestlist.presentation.fragments.home.model.GuestListNavigator
import net.wellavik.planner.multi.onboarding.presentation.activities.home.model.AuthCookieProvider
import net.wellavik.planner.ui.extensions.dpToPx
import org.koin.core.KoinComponent
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

class MainViewModel(
    private val context: Context,
    private val mView: MainView,
    private val downloadHelper: DownloadHelper,
    private val navigationController: PlannerDeepNavigation,
    private val urlUtils: UrlUtils,
    private val trackExperimentUseCase: TrackExperimentInfoUseCase,
    private val reviewsViewModel: ReviewsViewModel,
    private val pusherClient: PusherClient
) : ViewModel(), MainViewModelContract, RxDisposableOwner, WebViewScreen, LegacyScreenHost,
    ConnectionAware, KoinComponent {

    private var headerOffset = 0f
    private var isPageReady = false
    private lateinit var noContentState: NoContent
    private var selectedTab = 0
    private var isRefreshing = false
    private var active = false
    private var headerVisible = false

    override fun showCreateDiscussionDialog(json: String?) {
        // A null or empty json makes Gson return null, and the destructuring then throws.
        val (title, types) = Gson().fromJson(json, DiscussionTypeSelector::class.java)
        val discussionDialog = CreateDiscussionDialog(
            context,
            title,
            { dialog, url, screenName ->
                Handler(context.mainLooper).post {
                    getNavigableScreen()?.loadUrl(url)
                }
                if (screenName != null) {
                    trackingHelper.trackScreenView(context, screenName, null, null)
                }
                dialog.dismiss()
            },
            { dialog ->
                // Closed without creating a discussion
                if (!dialog.isDiscussionCreated()) {
                    // Only a dialog closed without a created discussion reports back to the JS
                    // interface.
                    postJsResult(true, 500, jsInterfaceManager)
                }
            }
        )
        discussionDialog.setDiscussionTypes(types)
        discussionDialog.show()
    }

    override fun onAuthJsGatewayResponse(success: Boolean, data: AuthJsGatewayData?) {
        authResultSubject.onNext(Pair(success, data))
    }

    fun decreaseBadgeCount(count: Int) {
        // A tab without a badge counts as 0, so the value passed on can be negative when count
        // exceeds the current badge.
        val badgeCount = mView.tabLayout.getTabAt(0)?.e()?.k() ?: 0
        updateBadgeCount(badgeCount - count)
    }

    fun isCurrentTabSelected(): Boolean {
        // Returns false when there is no initial tab position.
        return getInitialTabPosition()?.let {
            getInitialTabPosition() == mView.tabLayout.selectedTabPosition
        } ?: false
    }

    override fun getNavigableScreen(): NavigableScreen? {
        return currentNavigationScreen as? NavigableScreen
    }

    override fun showContactImporterDialog() {
        // A finishing activity must not show a dialog. runOnUiThread lets this be called from any
        // thread.
        if (!mView.activityRef.isFinishing) {
            mView.activityRef.runOnUiThread {
                val builder = AlertDialog.Builder(context)
                builder.k(R.string.alert_button_contact_add) { _, _ ->
                    getNavigableScreen()?.let { screen ->
                        loadUrlInWebView(screen.webView, EnvironmentUrls.getBaseUrl() + "/tools/GuestsEdit")
                    }
                }
                builder.p(R.string.alert_button_contact_import) { _, _ ->
                    importContacts(null, null)
                }
                builder.i(R.string.alert_message_importer)
                builder.t(R.string.alert_title_importer)
                builder.w()
            }
        }
    }

    override fun trackEvent(category: String?, action: String?) {
        // A null or empty category shows no badge. The "multilead" action additionally needs its
        // feature flag.
        if (!TextUtils.isEmpty(category)) {
            // For multilead, the badge is only shown when the multilead flag is enabled
            if (TextUtils.equals(action, "multilead")) {
                if (FeatureFlags.isMultileadEnabled()) {
                    mView.showBadge(category, 1)
                }
            } else {
                mView.showBadge(category, 1)
            }
        }
    }

    /**
     * Tab clicks and progress container clicks stay blocked for 750 ms. Every call starts its own
     * Timer.
     */
    fun temporarilyDisableTabs() {
        setSwipeEnabled2(false)
        mView.progressContainer.isClickable = false
        val timer = Timer()
        timer.schedule(object : TimerTask() {

            override fun run() {
                // TimerTask.run executes on the Timer's background thread, so view changes must
                // hop back to the UI thread.
                mView.activityRef.runOnUiThread {
                    onPageLoadingState(true)
                    mView.progressContainer.isClickable = true
                }
            }

        }, 750)
    }

    fun isProgrammaticTabChange(): Boolean {
        return active
    }

    override fun showToast(message: String?) {
        pusherClient.listen(message)
            .U(Schedulers.b())
            .G(AndroidSchedulers.mainThread())
            .V(PusherEventsObservable())
            .addTo(compositeDisposable)
    }

    fun syncCookies() {
        val cookie = AuthCookieProvider.getCookie()
        if (cookie != null) {
            val cookieData = CookieData(
                cookie.phpSessionId,
                cookie.uc,
                cookie.userId,
                cookie.userType
            )
            CookieStore.saveCookies(EnvironmentUrls.getBaseUrl(), EnvironmentUrls.getCookieDomain(), cookieData)
        }

        // The session state comes from the stored session cookie. This check runs whether or not
        // an auth cookie was just saved.
        if (CookieStore.hasSessionCookie(EnvironmentUrls.getCookieDomain())) {
            userStateView.updateSessionState("true", false)
        } else {
            userStateView.updateSessionState("false", false)
        }

    }

    fun setSwipeEnabled2(enable: Boolean) {
        mView.tabLayout.isEnabled = enable

    }

    fun hasAuthSolicitation(currentUrl: String?, solicitationId: String?): Boolean {
        // A null url gives false. A null solicitationId is interpolated as the text "null".
        return currentUrl?.contains("authsolic=$solicitationId") ?: false
    }

    override fun openCityFragment(
        query: Map<String, Any>,
        parentId: String?,
        city: Provider.City?
    ) {
        // The filters flag takes precedence over the expanded filters flag. With neither flag on,
        // nothing opens.
        if (FeatureFlags.isFiltersEnabled())
            FiltersActivity
                .start(
                    mView.activityRef,
                    query["id_grupo"] as String?,
                    query["id_sector"] as String?,
                    parentId,
                    false,
                )
        else if (FeatureFlags.isFiltersExpandedEnabled())
            FiltersExpandedActivity
                .start(
                    mView.activityRef,
                    query,
                    filterSource,
                    false,
                    ProvidersCity(
                        city?.home,
                        city?.townId,
                        city?.townName,
                        city?.regionId,
                        city?.regionName,
                        city?.geozoneId,
                        city?.geozoneName,
                        city?.geoPreferencesId,
                        city?.resultType,
                        city?.nearToMe,
                        city?.removeFilters,
                        city?.clickable,
                    )
                )
    }

    fun logout() {
        // Cookies are cleared before the user state and tabs are reset, so the reset views no
        // longer see a session.
        CookieStore.clearCookies(EnvironmentUrls.getBaseUrl(), EnvironmentUrls.getCookieDomain())
        userStateView.reset()
        setTabState(false, "", 0)
        resetNavigation()
    }

    override fun closeMenu() {
        // Defaults to tab 0. A non-numeric remote value makes parseInt throw
        // NumberFormatException.
        val lastTab = if (RemoteConfigManager.hasReviewsPromptTab())
            Integer.parseInt(RemoteConfigManager.getReviewsPromptTab()) else 0
        if (!FeatureFlags.isReviewsPromptDisabled()) {
            reviewsView.showReviewsPrompt(reviewsStorage, lastTab)
        }
    }

    override fun setMenuEnabled(enabled: Boolean) {
        saveAuthUseCase.execute(enabled)

        // Disabling the menu also clears the stored wedding date and background photo.
        if (!enabled) {
            saveWeddingDateUseCase.execute(0L)
            saveBackgroundPhotoUseCase.execute("")
        }
    }

    fun applyHeaderTranslation(offset: Float) {
        mView.webViewContainer.translationY = offset
        // Apply elevation under Toolbar
        mView.setToolbarElevation(offset)
        mView.setPanelOffset(offset)
        if (hasWebViewScreen()) {
            val host = currentNavigationScreen as? WebViewModelOwner
            // The header offset reaches the web view model only while that model is active.
            host?.webViewModel?.let {
                if (it.isActive) it.onHeaderOffset(offset)
            }
        }
    }

    override fun refreshUserState() {
        downloadHelper.download()
            .t(Schedulers.b())
            .m(AndroidSchedulers.mainThread())
            .r(
                { file ->
                    downloadFile(file, downloadType, getDownloadMode())
                },
                { e ->
                    onDownloadError(e)
                }).addTo(compositeDisposable)
    }

    override fun getHeaderOffset(): Float {
        return headerOffset
    }

    fun initTabs() {
        val activity = mView.activityRef
        if (ConnectivityHelper.canHandleToken(activity)) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val token = sharedPreferences.getString("sharedPreferencesToken", null)

            // Only a stored, non-empty token is handed on. A null or empty one is ignored.
            if (token != null && token.isNotEmpty()) {
                Timber.tag("DEVICE_TOKEN").a("Calling handleToken from MainActivity")
                ConnectivityHelper.handleToken(activity, token)
            }
        }
    }

    override fun openHomeScreen(context: Context) {
        // Without the storage permission, nothing is popped. The request result arrives in the
        // activity with request code 3.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // permitted
            mView.popBackStack()
        } else {
            // ask for permissions
            ActivityCompat.requestPermissions(
                mView.activityRef,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                3
            )
        }
    }

    override fun setPageReady(ready: Boolean) {
        this.isPageReady = ready
    }

    /**
     * Opens the chat for the given planner id.
     */
    fun openChat(plannerId: String?) {
        // A null planner id opens nothing.
        plannerId?.let {
            chatManager.startChat(context, plannerId, ChatSource.MAIN, chatView) { }
        }
    }

    /**
     * Initialize the permission activity date
     */
    fun initPermissionDate() {
        // Get shared preferences
        val sharedPrefs: SharedPreferences? =
            PreferenceManager.getDefaultSharedPreferences(mView.activityRef)

        // Check if the permission activity date is saved in shared preferences
        if (sharedPrefs?.contains("permissionActivityDateAppearance") == false) {
            // -1 is written only when the key is absent, so an existing date is never overwritten.
            sharedPrefs.edit().putLong("permissionActivityDateAppearance", -1).apply()
        }
    }

    override fun selectTab2(position: Int) {
        menuState.selectedTabPosition.value = position
    }

    fun findCommunityTabIndex(): Int {
        return if (FeatureFlags.isTabsNavigationEnabled())
            // Returns -1 when no tab has the community title. Without tabs navigation the index is
            // fixed at 3.
            getTabs().indexOfFirst { it.title == R.string.page_title_community }
        else 3
    }

    fun initWebView() {
        val activity = mView.activityRef
        // Only set to non 0 value on debug app.
        activity.applicationInfo.flags =
            activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        if (activity.applicationInfo.flags != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val metrics = activity.resources
        val screenHeight = metrics.displayMetrics.heightPixels
        val density = activity.resources.displayMetrics.density
        navigationController.setContainerId(R.id.containerLayout)
        // With tabs navigation, each screen is registered at its list index, even when it is null.
        // Without it, the tab's own position is used, and tabs with no position are skipped.
        for (i in getTabs().indices) {
            val tab = getTabs()[i]
            var tabPosition: Int? = null
            val screen: NavigationScreen? = when (tab) {
                is PageTab -> {
                    // A PageTab uses its list index under tabs navigation and falls back to
                    // tab.position otherwise.
                    tabPosition = if (FeatureFlags.isTabsNavigationEnabled()) i else null
                    tabPosition = tabPosition ?: tab.position
                    WebViewFragment.newInstance(
                        tab.homeUri.toString(),
                        tab.title,
                        tab.icon,
                        screenHeight,
                        density,
                        tabPosition,
                    )
                }

                is TypedTab -> {
                    val typedScreen = when {
                        tab.type == TypedTab.TabType.VENDORS -> createProvidersHub()

                        tab.type == TypedTab.TabType.HOME -> createHomeScreen()

                        else -> null
                    }
                    tabPosition = tab.position
                    typedScreen
                }
                is PlanningTab -> {
                    // Without tabs navigation a PlanningTab yields no screen and leaves
                    // tabPosition null, so nothing is registered for it.
                    if (FeatureFlags.isTabsNavigationEnabled())
                        PlanningFragment()
                    else null
                }

                else -> null
            }
            if (FeatureFlags.isTabsNavigationEnabled())
                navigationController.setTabScreen(i, screen)
            else if (tabPosition != null)
                navigationController.setTabScreen(tabPosition, screen)
        }
    }

    /**
     * Shows the providers hub at the given tab index.
     *
     * @param index index of the tab.
     */
    override fun showTab(index: Int) {
        val providerFragment = createProvidersHub()
        // Each call creates a new providers hub and replaces whatever screen the tab held.
        navigationController.replaceTabScreen(providerFragment, index, "providersHubFragment")
    }

    override fun navigateBack() {
        navigationController.pop()
    }

    override fun openVendors(broadSearch: String): VendorsFragment {
        val vendorsFragment = VendorsFragment.newInstance(broadSearch, chatView)
        navigationController.push(vendorsFragment, tag = "vendorsFragment")
        return vendorsFragment
    }

    fun getCleanUrl(h: NavigableScreen): String? {
        val cleanUrl =
            if (h.webView?.url != null) {
                // Strips the forceNoChat parameter, so "a?x=1&forceNoChat=1" becomes "a?x=1".
                // Returns null when there is no web view or no url.
                val url = h.webView?.url?.replace("?forceNoChat=1", "")
                url?.replace("&forceNoChat=1", "")
            } else null
        return cleanUrl
    }

    fun bindTabLayout() {
        getTabs().forEach {
            val newTab = mView.tabLayout.newDesignSystemTab()
            newTab.setTabIcon(it.icon)
            newTab.s(it.title)
            mView.tabLayout.e(newTab)
        }
        mView.tabLayout.d(object : TabLayout.d {
            override fun a(tab: TabLayout.Tab) {
                onTabReselected(tab.h())
                setHeaderVisible(true)
            }

            override fun b(tab: TabLayout.Tab) {
                if (FeatureFlags.isTabsNavigationEnabled()) {
                    // Under tabs navigation, a selection flagged as programmatic only clears the
                    // flag and does not call onTabSelected.
                    if (!isProgrammaticTabChange()) {
                        Timber.tag("LauncherUsersAndroid").a("onTabSelected: ${tab.h()}")
                        onTabSelected(tab.h())
                    } else {
                        Timber.tag("LauncherUsersAndroid").a("onTabSelected: ${tab.h()} (programatically)")
                        setProgrammaticTabChange(false)
                    }
                    setHeaderVisible(true)
                } else {
                    onTabSelected(tab.h())
                }
            }

            override fun c(tab: TabLayout.Tab) {
            }
        })
        // Navigation starts only after all tabs are added and the listener is attached.
        navigationController.start()
    }

    override fun getSelectedTab(): Int {
        return currentTabIndex
    }

    override fun setHeaderOffset(offset: Float) {
        headerOffset = offset
    }

    override fun onScrollChanged(dY: Int) {
        // With tabs navigation on, scrolling only moves the header while a navigation is pending.
        if (!mView.hasPendingNavigation() && FeatureFlags.isTabsNavigationEnabled()) {
            return
        }
        val currentValue = panelOffset
        val scrollY = dY.toFloat()
        // Adds the change since the last stored scroll value. With panelOffset 20, a stored value
        // of 100 and dY 130, panelOffset becomes 50 before clamping.
        panelOffset = currentValue + (scrollY - getHeaderOffset())
        // save scroll distance
        setHeaderOffset(scrollY)
        // limit values between zero and toolbar height
        val toolbarHeight = dpToPx(56f)
        // Clamps to [0, dpToPx(56)], so the header never moves past the toolbar height.
        if (panelOffset > toolbarHeight) {
            panelOffset = toolbarHeight
        }
        if (panelOffset < 0) {
            panelOffset = 0f
        }
        applyHeaderTranslation(panelOffset)
    }

    override fun openGuestList(): Fragment {
        val userId = UserUtils.getUser().userId
        // Without tabs navigation, owner is null, so the last argument is always true.
        val owner = if (FeatureFlags.isTabsNavigationEnabled()) this else null
        val guestListFragment = GuestListFragment.newInstance(
            userId,
            GuestListNavigator.Default,
            this,
            { action -> handleGuestListAction(action) },
            owner?.getActiveSubScreen() == null
        )
        navigationController.push(guestListFragment, tag = "guestListFragment")
        return guestListFragment
    }

    override fun setRefreshing(refreshing: Boolean) {
        this.isRefreshing = refreshing
    }

    fun isHeaderVisible(): Boolean {
        return headerVisible
    }

}
