package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.net.URL
import java.util.ArrayList
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigationController
import net.wellavik.framework.network.HttpCallListener
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.MainTabWithContent
import net.wellavik.launcher.data.entities.maintab.MenuTab
import net.wellavik.launcher.data.entities.maintab.PageTab
import net.wellavik.launcher.data.entities.maintab.PlanningTab
import net.wellavik.launcher.data.entities.maintab.no_content.NoContentState
import net.wellavik.launcher.data.providers_rates.datasource.remote.ProvidersRatesRemoteDataSource
import net.wellavik.launcher.environment.providers.EnvironmentProvider
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.WebFragment
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.homescreen.HomeScreenFragment
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.presentation.screens.main.chat.ChatController
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogController
import net.wellavik.launcher.presentation.screens.main.reviews.ReviewsPresenter
import net.wellavik.launcher.presentation.screens.providers.hub.ProvidersHubFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewNavigator
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JavascriptInterfaceManager
import net.wellavik.launcher.presentation.screens.webview.viewmodel.WebViewScreen
import net.wellavik.launcher.tracking.utils.AnalyticsUtils
import net.wellavik.launcher.utils.ActivityUtils
import net.wellavik.launcher.utils.UrlUtils
import net.wellavik.launcher.views.adapters.MenuAdapter
import net.wellavik.libraries.httpclient.client.HttpCallSummary
import net.wellavik.libraries.lib_session.usecases.addnewsession.AddNewSessionUseCase
import net.wellavik.navigation_structure.interfaces.ModalNavigable
import net.wellavik.navigation_structure.interfaces.Navigable
import net.wellavik.navigation_structure.navigation.deepnavigationcontroller.DeepNavigationController
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableManager
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.lib.legacy.LegacyActions
import org.koin.core.KoinComponent
import org.koin.java.KoinJavaComponent

/**
 * Main-screen view model. It connects the tab bar, the navigation controller, the web views, the
 * more menu, chat, login and reviews, and sends tab events to Firebase Analytics.
 */
class MainViewModel : ViewModel(), MainView, RxDisposableManager, WebViewNavigator, LegacyActions,
    HttpCallListener, KoinComponent {
    private val lazyDisposables: Lazy<Any>
    private val context: Context
    private val view: MainScreen
    private val reviewsViewModel: ReviewsViewModel

    private val navigationController: PlannerDeepNavigationController

    private val navigationHelper: NavigationHelper =
        KoinJavaComponent.get(NavigationHelper::class.java)
    private val reviews: ReviewsPresenter
    private val chat: ChatController
    private val addNewSessionUseCase: AddNewSessionUseCase
    private var intent: Intent? = null
    private val loginDialog: LoginDialogController
    private var currentTabIndex = 0

    private val analyticsUtils: AnalyticsUtils
    private val koinPrefsLazy: Lazy<Any>
    private var hideUrlBar = false
    private var inboxTabIndex: Int = 0
    private var badgeCount = 0
    private var active = false

    private val lazyCheckListFragment: Lazy<Any>

    constructor(
        view: MainScreen,
        applicationContext: Context,
        cookieUtils: Lazy<Any>,
        koinPrefs: Lazy<Any>,
        disposables: Lazy<Any>,
        jsConsole: Lazy<Any>,
        analyticsUtils: AnalyticsUtils,
        checkListFragment: Lazy<Any>,
        reviewsViewModel: ReviewsViewModel,
        addNewSessionUseCase: AddNewSessionUseCase,
        navigationController: PlannerDeepNavigationController
    ) {
        this.lazyDisposables = disposables
        this.view = view
        context = applicationContext
        this.lazyCheckListFragment = checkListFragment
        this.loginDialog = LoginDialogController(
            view,
            applicationContext
        )
        this.reviews = ReviewsPresenter(this.view)
        this.chat = ChatController(this.view)
        this.analyticsUtils = analyticsUtils
        this.reviewsViewModel = reviewsViewModel
        this.addNewSessionUseCase = addNewSessionUseCase
        this.navigationController = navigationController
        // The navigation controller is given the host activity and android.R.id.tabcontent as its
        // container before any tab is opened, so this must run before the other methods use it.
        this.navigationController.initialize(this.view.getHostActivity(), android.R.id.tabcontent)
        // active is read only when the providers-rates flag is on; otherwise it stays false.
        if (FeatureFlags.isProvidersRatesEnabled()) {
            this.active = ProvidersRatesRemoteDataSource.getInstance().isActive()
        }
        this.koinPrefsLazy = koinPrefs
    }

    /**
     * JAVASCRIPT runs body in the current web view. LINKING is passed on only when a web view
     * screen exists. UPLOAD actions, unknown actions and a null action do nothing.
     */
    fun dispatchWebAction(action: String?, body: String?) {
        when (action) {
            JAVASCRIPT, JAVASCRIPT_NAVBAR -> {
                val webViewHolder = navigationHost
                webViewHolder?.getWebView()?.let { webView ->
                    webView.runJavascript(body)
                }
            }

            LINKING, LINKING_NAVBAR -> {
                if (hasWebViewScreen()) {
                    val screen =
                        navigator as? Screen
                    screen?.getWebViewScreen()?.let { webViewScreen ->
                        webViewScreen.handleLinking(body)
                    }
                }
            }

            UPLOAD, UPLOAD_NAVBAR -> {
            }

            else -> {
            }
        }
    }

    override fun setBadgeCount(badgeCount: Int) {
        this.badgeCount = badgeCount
    }

    fun refreshMainMenu() {
        chat.close()
        hideKeyboard()
        // This toggles the panel. If it is collapsed and the menu has at least one group, it
        // expands; in every other case it ends collapsed. For example, an expanded panel
        // collapses, and a collapsed panel with an empty menu stays collapsed.
        var panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        if (view.slidingUpPanel.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED && view.expandableList.expandableListAdapter != null) {
            if (view.expandableList.expandableListAdapter.groupCount != 0) {
                panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            }
        }
        view.slidingUpPanel.panelState = panelState
        // The login padding is cleared only when the panel ends collapsed.
        if (view.slidingUpPanel.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            view.loginContainer.setPadding(0, 0, 0, 0)
        }
        val expandableList = view.expandableList
        // The adapter is assumed to be a MenuAdapter. It is given the current URL and then redrawn
        // so the selected entry matches the page.
        if (expandableList.expandableListAdapter != null) {
            (expandableList.expandableListAdapter as MenuAdapter)
                .setSelectedUrl(currentUrl)
            (expandableList.expandableListAdapter as MenuAdapter)
                .notifyDataSetChanged()
        }
        showEmptyTab(NoContentState.NONE)
        // With no user menu loaded, the splash is shown and the menu is opened unless the URL bar
        // is hidden.
        if (moreMenuView.getMenuData().userMenu == null) {
            showSplash()
            if (!hideUrlBar) {
                moreMenuView.showMenu(true)
            }
        }
    }

    override fun getReviewsView() = reviews

    fun handleLinkTab(tab: PlanningTab) {
        showEmptyTab(NoContentState.CONTENT)
        // A planning tab is a link, not a content tab, so with the old navigation the selection
        // goes back to lastTabWithContent.
        if (!FeatureFlags.isNewNavigationEnabled()) view.tabLayout.G(view.tabLayout.y(lastTabWithContent))
        tab.getAnalyticsEvent()?.let { analyticsUtils.trackEvent(it) }
        view.onLinkTabClicked()
    }

    override fun getChatView() = chat

    fun getJavascriptInterfaceManager(): JavascriptInterfaceManager? {
        var javaScriptInterfaceManager: JavascriptInterfaceManager? =
            null
        if (navigator is Screen && hasWebViewScreen()) {
            (navigator as? Screen)?.let { screen ->
                screen.getWebViewScreen()?.let { webViewScreen ->
                    javaScriptInterfaceManager = webViewScreen.getJavascriptInterfaceManager()
                }
            }
        }
        return javaScriptInterfaceManager
    }

    /**
     * index must be valid in mainTabs, or the lookup throws.
     */
    fun onTabReselected(index: Int) {
        val tab = mainTabs[index]
        if (tab is MainTabWithContent) {
            tab.getAnalyticsEvent()?.let {
                analyticsUtils.trackEvent(it)
            }
            // The same URL is passed as the retained and the next URL, so the tab navigates to its
            // own root.
            if (FeatureFlags.isNewNavigationEnabled()) {
                navigationHelper.navigate(
                    view,
                    index,
                    this,
                    UrlUtils.toUrl(tab.getUrl().toString()),
                    UrlUtils.toUrl(tab.getUrl().toString()),
                    EnvironmentProvider.getEnvironment(),
                    userState.isLoggedIn(),
                    navigationController.getCurrentNavigable() is ModalNavigable,
                    false,
                    mainTabs
                )
            } else {
                // Page tabs scroll to the top and reload before the stack is popped to its root.
                if (tab is PageTab) {
                    navigationHost?.let { webViewHolder ->
                        webViewHolder.getWebView()?.let { webView ->
                            webView.scrollTo(0, 0)
                        }
                        webViewHolder.reload()
                    }
                }
                mainState.scrollToTop.setValue(true)
                navigationController.popToRoot()
            }
        } else if (tab is PlanningTab) {
            handleLinkTab(tab)
        } else if (tab is MenuTab) {
            chat.close()
            moreMenuView.toggleMenu()
        }
        val params = Bundle()
        params.putString("tab", index.toString())
        FirebaseAnalytics.getInstance(context)
            .logEvent("manageOnSameTabSelected", params)
        // After reselecting the more menu tab, moves the selection back to the last tab with content
        Handler().postDelayed(
            object : Runnable {
                override fun run() {
                    if (tab is MenuTab) {
                        timber.log.a.g("LauncherUsersAndroid")
                            .a("Reselecting MoreMenu tab. Moving to lastTabWithContent tab: $lastTabWithContent")
                        view.tabLayout.G(view.tabLayout.y(lastTabWithContent))
                    }
                }
            }, 100
        )
    }

    override fun setHttpClient(httpCallSummary: HttpCallSummary) {
        // Only a 403 whose body contains this exact, case-sensitive text logs the user out. Other
        // 403 responses are ignored.
        if (httpCallSummary.getStatusCode() == 403 && httpCallSummary.getBody()
                .contains("Session cookie invalid")
        ) {
            logout()
        }
    }

    override fun startLogin(context: Context) {
        // A result of 0 means the permission is granted. The panel is expanded only when both
        // camera and storage are granted.
        if (ContextCompat.checkSelfPermission(
                context,
                "android.permission.CAMERA"
            ) == 0 && ContextCompat.checkSelfPermission(
                context,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) == 0
        ) {
            view.expandPanel()
            return
        }
        // Only the missing permissions are requested, with request code 1. This path returns
        // without expanding the panel.
        val permissions: MutableList<String> = ArrayList()
        if (ContextCompat.checkSelfPermission(
                context,
                "android.permission.CAMERA"
            ) != 0
        ) permissions.add("android.permission.CAMERA")
        if (ContextCompat.checkSelfPermission(
                context,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) != 0
        ) permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
        ActivityCompat.requestPermissions(
            view.getHostActivity(),
            permissions.toTypedArray(),
            1
        )
    }

    override fun navigateInner(
        retainUrl: URL?,
        nextUrl: URL,
        isSilent: Boolean
    ): Boolean {
        // openUrl runs before the navigation helper, and both use the current login state.
        openUrl(nextUrl, userState.isLoggedIn())
        return navigationHelper.navigate(
            view,
            selectedTab,
            this,
            retainUrl,
            nextUrl,
            EnvironmentProvider.getEnvironment(),
            userState.isLoggedIn(),
            navigationController.getCurrentNavigable() is ModalNavigable,
            isSilent,
            mainTabs
        )
    }

    /**
     * The last tab with content is stored in inboxTabIndex and set through
     * setLastTabWithContentIndex.
     */
    override val lastTabWithContent: Int
        get() = inboxTabIndex

    fun onTabSelected(tabPosition: Int) {
        this.currentTabIndex = tabPosition
        chat.scheduleUpdate(750)
        if (FeatureFlags.isNewNavigationEnabled()) {
            openTab(tabPosition)
        } else {
            // With the old navigation, a tab whose empty state is already CONTENT has that state
            // cleared instead of being opened again.
            if (noContent != NoContentState.CONTENT) {
                openTab(tabPosition)
            } else {
                showEmptyTab(null)
            }
        }
        // Tab 0 closes any open dialogs. Every other tab hides the header, since 8 is View.GONE.
        if (tabPosition == 0) {
            view.dismissDialogs()
        } else {
            view.headerView.visibility = 8
        }
        val params = Bundle()
        params.putString("currentTab", navigationController.getCurrentIndex().toString())
        params.putString("nextTab", tabPosition.toString())
        FirebaseAnalytics.getInstance(context)
            .logEvent("manageOnTabSelected", params)
    }

    fun handleNavigationBack(
        previousNavigator: Navigable?,
        shouldPop: Boolean,
        actualNavigator: Navigable?,
        navigationStructure: Int
    ) {
        // A pop resets the tab and clears its back stack. If the same reselectable screen is still
        // shown, it is told it was reselected. The home screen is always told, even when another
        // screen is now shown.
        if (shouldPop) {
            navigationController.resetTab(navigationStructure)
            navigationController.clearBackStack()
        } else if (previousNavigator == actualNavigator && previousNavigator is DeepNavigationController.Reselectable) {
            previousNavigator.onReselected(true)
        } else if (previousNavigator is HomeScreenFragment) {
            (previousNavigator as? DeepNavigationController.Reselectable)?.onReselected(true)
        }
    }

    override fun showNotification(type: String?, data: String?, position: Int) {
        view.getHostActivity().runOnUiThread(object : Runnable {
            override fun run() {
                val screens = navigationController.getNavigables()
                // The position must fall inside the navigable list; with an empty list the range
                // 0..-1 is empty and nothing happens. Only a "reduced" notification reaches the
                // web view screen.
                if (position in 0..(screens.size - 1)) {
                    val screen = navigationController.getNavigable(position)
                    if (relayNavigation(screen)) {
                        if ((screen as? Screen)?.getWebViewScreen() != null && TextUtils.equals(
                                type,
                                "reduced"
                            )
                        ) {
                            (screen as Screen).getWebViewScreen()?.updateNotification(data)
                        }
                    }
                }
            }
        })
    }

    override fun handleIntent(intent: Intent?) {
        this.intent = intent
    }

    override fun getLoginDialog(): LoginDialogController =
        loginDialog

    fun handleScreenChange(
        previousNavigator: Navigable?,
        shouldPop: Boolean,
        actualNavigator: Navigable?
    ) {
        // This cast throws if previousNavigator is null or is not a WebFragment.
        val navigator = previousNavigator as WebFragment
        // With no loading dialog showing, a pop clears history and reloads the screen, and a
        // screen change reloads the current URL. While the dialog is showing, history is cleared
        // and the page reloads, but only if a URL is loaded.
        if (view.loadingDialog == null || view.loadingDialog?.isShowing != true) {
            if ((shouldPop || (previousNavigator != actualNavigator)) && navigator.getWebView() != null) {
                if (shouldPop) {
                    navigator.getWebView()?.clearHistory()
                    if (previousNavigator is Screen) {
                        previousNavigator.getWebViewScreen()?.let { webView: WebViewScreen ->
                            webView.reload()
                        }
                    }
                } else {
                    if (navigator.getWebView()?.url != null) {
                        loadUrlInWebView(navigator.getWebView(), navigator.getWebView()?.url)
                    }
                }
            }
        } else {
            if (navigator.getWebView()?.url != null) {
                navigator.getWebView()?.clearHistory()
                navigator.reload()
            }
        }
    }

    override fun loadWebPage(
        action: String?,
        body: String?,
        headers: String?,
        isSameView: Boolean,
        jsInterfaceManager: JavascriptInterfaceManager?
    ) {
        // A null manager or a null action is ignored, and only the two LINKING actions are
        // handled.
        if (jsInterfaceManager != null && action != null) {
            when (action) {
                LINKING -> {
                    jsInterfaceManager.openLinking(action, body, headers)
                    if (isSameView) {
                        view.getHostActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                hideKeyboard()
                            }
                        })
                    }
                }

                LINKING_NAVBAR -> {
                    jsInterfaceManager.openNavbarLinking(action, body, headers)
                    if (isSameView) {
                        view.getHostActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                onNavbarLinkHandled()
                            }
                        })
                    }
                }
            }
        }
    }

    override fun getIntent(): Intent? = intent

    fun onMainTabClicked(
        tab: MainTabWithContent,
        position: Int
    ) {
        // position must point to a MainTabWithContent in mainTabs, or the cast throws.
        setLastTabWithContentIndex(position)
        val menuTab = mainTabs[position] as MainTabWithContent
        tab.getAnalyticsEvent()?.let { analyticsUtils.trackEvent(it) }
        val badge = menuTab.getBadge()
        // With the new navigation, the tab's badge is used and falls back to the default when
        // null. With the old navigation, the default badge is always used.
        val notChecked = if (FeatureFlags.isNewNavigationEnabled()) badge else null
        setBadgeCount(notChecked ?: menuTab.getDefaultBadge())
        if (isDeepScreen(navigator)) {
            (navigator as? Screen)?.getWebViewScreen()?.onHidden()
        }
        val navigatorStack = navigationController.getNavigables()
        view.slidingUpPanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        // getNavigationIndex() must be inside the navigable stack. A deep screen there is made
        // inactive and its web view is told it is shown before the tab appears.
        if (isDeepScreen(navigatorStack[getNavigationIndex()])) {
            val navigator = navigatorStack[getNavigationIndex()] as Screen
            navigator.setActive(false)
            navigator.getWebViewScreen()?.onShown()
        }
        navigationController.showTab(getNavigationIndex(), isPendingReload)
        // Position 1 is expected to hold the providers hub. For any other screen the cast gives
        // null and nothing happens.
        if (position == 1) {
            val screen = navigatorStack[1]
            (screen as? ProvidersHubFragment)?.setExpanded(false)
        }
        updateWebView()
        hideKeyboard()
        // When an empty state is set, the menu and splash are restored, the empty state is cleared
        // and hideUrlBar is reset before the refresh. Otherwise the tab is only refreshed.
        if (noContent == null) {
            refreshTab(getNavigationIndex())
        } else {
            if (moreMenuView.getMenuData().userMenu == null) {
                showSplash()
                if (!hideUrlBar) {
                    moreMenuView.showMenu(true)
                }
            }
            showEmptyTab(null)
            hideUrlBar = false
            refreshTab(getNavigationIndex())
        }
        // A menu left open inside the web view is closed, and the more menu is told it is no
        // longer showing.
        if (isDeepScreen(navigator)) {
            (navigator as? Screen)?.getWebViewScreen()?.let { webViewScreen ->
                if (webViewScreen.isMenuVisible()) {
                    webViewScreen.hideMenu()
                    moreMenuView.showMenu(false)
                }
            }
        }
    }

    fun updateWebView() {
        if (isDeepScreen(navigator)) {
            (navigator as? Screen)?.getWebViewScreen()?.updateState()
        }
    }

    override fun onMainTabSelectedIndex(
        index: Int
    ) {
        val homeScreenFragment = getHomeScreenFragment()
        // The home screen fragment becomes the root of the given tab under the tag
        // "homeScreenFragment".
        navigationController.setRootFragment(
            homeScreenFragment,
            index,
            "homeScreenFragment"
        )
    }

    /**
     * The back stack is cleared and popped to the root first, so the reload acts on the root
     * screen.
     */
    fun resetNavigation() {
        with(navigationController) {
            clearBackStack()
            popToRoot()
            val screen = getCurrentNavigable()
            if (screen is Screen) {
                screen.getWebViewScreen()?.reload()
            }
        }
    }

    override fun reloadMenu() {
        ActivityUtils.reload(view.getHostActivity())
    }

    override fun sendMessage(
        messageType: String,
        title: String?,
        body: String?
    ) {
        view.getHostActivity().runOnUiThread(object : Runnable {
            override fun run() {
                // Nothing is shown while the activity is finishing.
                if (!view.getHostActivity().isFinishing) {
                    // Title and body arrive percent-encoded and are decoded, e.g. "Hello%20there"
                    // becomes "Hello there". Null values stay null.
                    val mapper = { text: String -> Uri.decode(text) }
                    // The shared dialog info is filled in before the dialog is shown, so it shows
                    // this message's type, title and body.
                    val messageDialog = messageDialogInfo
                    messageDialog.setType(messageType)
                    messageDialog.setTitle(
                        title?.let { mapper.invoke(it) }
                    )
                    messageDialog.setMessage(
                        body?.let { mapper.invoke(it) }
                    )
                    view.showMessageDialog()
                }
            }
        })
    }

    companion object {
        private const val JAVASCRIPT = "JAVASCRIPT"
        private const val JAVASCRIPT_NAVBAR = "JAVASCRIPT_NAVBAR"
        private const val LINKING = "LINKING"
        private const val LINKING_NAVBAR = "LINKING_NAVBAR"
        private const val UPLOAD = "UPLOAD"
        private const val UPLOAD_NAVBAR = "UPLOAD_NAVBAR"
    }
}
