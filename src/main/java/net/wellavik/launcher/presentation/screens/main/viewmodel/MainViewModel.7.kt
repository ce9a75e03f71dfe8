package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.commons.legacycode.data.utils.UserMenuStore
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.core.PlannerNavigationHost
import net.wellavik.launcher.presentation.core.WebViewTab
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.screens.chat.ChatState
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.presentation.screens.providers.filters.FiltersActivity
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorSearchState
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.presentation.vendors.filters.expanded.FiltersExpandedActivity
import net.wellavik.launcher.reviews.presentation.utils.ReviewsUtils
import net.wellavik.launcher.utils.ContactsManager
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.DownloadNotifier
import net.wellavik.launcher.utils.FileUploadState
import net.wellavik.launcher.utils.RateMyApp
import net.wellavik.launcher.utils.RedirectResolver
import net.wellavik.launcher.utils.UrlNormalizer
import net.wellavik.launcher.utils.UrlUtils
import net.wellavik.libraries.android.extensions.openInBrowser
import net.wellavik.libraries.lib_session.usecases.addnewsession.AddNewSessionUseCase
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableOwner
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.lib.legacy.LegacyBridge
import net.wellavik.planner.libs.lib_consent.managers.ConsentManager
import net.wellavik.planner.multi.checklist.presentation.fragments.checklist.ChecklistFragment
import org.json.JSONArray
import org.koin.core.KoinComponent

class MainViewModel(
    private val consentManager: ConsentManager,
    private val context: Context,
    private val view: MainScreen,
    private val geolocationManager: GeolocationManager,
    private val downloadHelper: DownloadHelper,
    private val contactsManager: ContactsManager,
    private val navigationHelper: NavigationHelper,
    private val navigationController: PlannerDeepNavigation,
    private val redirectResolver: RedirectResolver,
    private val fileUploader: FileUploadState,
    private val reviewsViewModel: ReviewsViewModel,
    private val addNewSessionUseCase: AddNewSessionUseCase
) : ViewModel(), MainView, RxDisposableOwner, WebViewScreen, LegacyBridge, ConnectionAware, KoinComponent {

    private var slideOffset = 0f
    private var hideUrlBar = false
    private var currentTabIndex = 0

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        this.hideUrlBar = true
        handleIntent(null)

        // The bundle keys must match those written in onSaveInstanceState. A missing key gives
        // index 0.
        this.currentTabIndex = savedInstanceState.getInt("SavedCurrentTabIndex", 0)
        this.lastTabWithContentIndex = savedInstanceState.getInt("SavedLastTabWithContentIndex", 0)
        this.currentDeepScreenIndex = savedInstanceState.getInt("SavedCurrentDeepScreenIndex", 0)

        // A file URI the uploader already holds is kept. The saved one is used only when none is
        // set, so a restore does not replace a pending upload target.
        fileUploader.fileUriInstance = if (fileUploader.fileUriInstance != null) fileUploader.fileUriInstance else savedInstanceState.getParcelable<Uri>(
            "SavedFileUriInstance"
        )
        fileUploader.typeUploadInstance = savedInstanceState.getString("SavedUploaderTypeInstance")
        fileUploader.functionUploadBeforeCallbackInstance =
            savedInstanceState.getString("SavedUploaderBeforeCallbackInstance")
        fileUploader.functionUploadErrorCallbackInstance =
            savedInstanceState.getString("SavedUploaderErrorCallbackInstance")

        // The reselected tab is the last one that had content, not currentTabIndex.
        view.tabLayout.selectTab(view.tabLayout.getTabAt(lastTabWithContentIndex))

        if (!FeatureFlags.isNativeHomeEnabled()) {
            // With native home off, the saved URL goes back through the menu URL builder. If none
            // was saved, the app menu page under the web base URL is used.
            val url = savedInstanceState.getString(
                "SavedUrlInstance",
                "${EnvironmentUrls.getWebBaseUrl()}/app_menu.php"
            )

            makeMenuUrl(buildMenuUrlFor(url))
        } else {
            showSplash()
        }
    }

    override fun onResume() {
        // A new Timer is created on every resume. After 2000 ms it marks loading unfinished on the
        // Timer's own thread, not the main thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                setLoadingFinished(false)
            }
        }, 2000)
        setSwipeEnabled2(true)
        setVisibleToUser(true)
        if (getIntent() != null) {
            onNewIntent(getIntent())
            handleIntent(null)
        }

        val rateMyApp = RateMyApp
        if (rateMyApp.isNewSession()) {
            reviewsViewModel.onNewSession()
            addNewSessionUseCase.invoke()
        }

        rateMyApp.onAppResumed()

        downloadHelper.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("SavedCurrentTabIndex", currentTabIndex)
        outState.putInt("SavedLastTabWithContentIndex", lastTabWithContentIndex)
        outState.putInt("SavedCurrentDeepScreenIndex", currentDeepScreenIndex)
        outState.putParcelable("SavedFileUriInstance", fileUploader.fileUriInstance)
        outState.putString("SavedUploaderTypeInstance", fileUploader.typeUploadInstance)
        outState.putString("SavedUploaderBeforeCallbackInstance", fileUploader.functionUploadBeforeCallbackInstance)
        outState.putString("SavedUploaderErrorCallbackInstance", fileUploader.functionUploadErrorCallbackInstance)

        val host = getNavigationHost()

        if (host?.getWebView() != null) {
            try {
                // toUrl is called only to check the URL. A MalformedURLException skips the raw
                // save and goes to the fallback below.
                UrlUtils.toUrl(host.getWebView()?.url)
                outState.putSerializable("SavedUrlInstance", host.getWebView()?.url)
            } catch (ex: MalformedURLException) {
                // The web view holds no valid URL, so the one known to its view model is saved instead
                if (isWebViewScreen(getNavigator())) {
                    if ((getNavigator() as? WebViewTab)?.getWebViewModel() != null) {
                        outState.putSerializable("SavedUrlInstance", host.getWebViewModel()?.getCurrentUrl())
                    }
                }
            }
        }
    }

    override fun openConcierge(conciergeMessage: String?, postRequestPayload: String?) {
        // An empty or null payload is never set. A non-empty one is set before open, so the chat
        // opens with it in place.
        if (!postRequestPayload.isNullOrEmpty()) {
            getChatView().setPayload(postRequestPayload)
        }

        getChatView().open(conciergeMessage)
    }

    override fun onLinksLayerShowed(action: String) {
        linksLayerShowedUseCase.execute(action)
            .subscribeOn(io.reactivex.schedulers.a.b())
            .subscribe()
            .addTo(compositeDisposable)
    }

    override fun showSplash() {
        getMoreMenu().loadUserMenu({ menu: UserMenu? ->
            updateUserInfo(menu?.isLogged == true, menu?.avatar, menu?.numMessages ?: 0)
            getSharedState().getUnreadMessages().value = menu?.numMessages
            userStateView.setLegacyUser(menu?.isLegacyWebsiteUser == true)
        }, {
            // If the menu fails to load, tab 4 is selected.
            view.tabLayout.selectTab(view.tabLayout.getTabAt(4))
        })
    }

    override fun setSlideOffset(f: Float) {
        slideOffset = f
    }


    fun onDownloadCompleted(file: File, urlPath: String, logo: DownloadHelper.Listener) {
        Toast.makeText(view.getActivity(), R.string.download_completed, Toast.LENGTH_SHORT).show()
        if (logo is DownloadNotifier) {
            logo.showNotification(
                "", context.getString(
                    if (TextUtils.equals(urlPath, "countdown")) {
                        R.string.download_saved_countdown
                    } else {
                        R.string.download_saved_generic
                    }
                ), file, null
            )
        }
    }

    override fun reloadCurrentUrl() {
        val navigatorScreen = getNavigator()
        // Tab index 2 and screens that are not navigation hosts are never reloaded. A null web
        // view URL passes "" as the fallback argument.
        if (isWebViewScreen(navigatorScreen) && getTabIndex(navigatorScreen as WebViewTab) != 2 && navigatorScreen is PlannerNavigationHost) {
            val host = navigatorScreen as? PlannerNavigationHost
            val wv = host?.getWebView()
            loadUrlFromWebView(wv, wv?.url, wv?.url ?: "")
        }
    }

    override fun setWelcomeMessage(welcomeLabel: String?) {
        if (welcomeLabel != null) {
            if (FeatureFlags.isNewNavigationEnabled()) {
                view.loadUrlInTab(welcomeLabel, getSelectedTab())
            } else {
                // With the old navigation, the target tab is derived from the label itself.
                val activeTab = navigationHelper.findTabIndex(welcomeLabel, getMainTabs())
                view.loadUrlInTab(welcomeLabel, activeTab)
            }
        }
    }

    override fun isLegacyUser(): Boolean = userStateView.isLegacyUser()

    fun openExternalUrl(coolerLink: String?) {
        try {
            // URL throws on null or unparseable input. Any Throwable here, including one from
            // resolve, opens the raw link in the app.
            val inNormalFormat = URL(coolerLink)

            redirectResolver.resolve(inNormalFormat, {
                // If the redirect keeps the same path, it opens in the app. A different path opens
                // in the external browser.
                when (inNormalFormat.path == it.path) {
                    true ->  view.openUrl(it.toString())
                    else -> { view.getActivity().openInBrowser(it.toString()) }
                }
            },{
                // If the redirect cannot be resolved, the original link is opened in the app.
                view.openUrl(coolerLink)
            })
        } catch (e: Throwable) {
            view.openUrl(coolerLink)
        }
    }

    override fun clearBackStack() {
        // When both flags are on, the plain filters screen wins. With neither on, nothing happens.
        when {
            FeatureFlags.isFiltersEnabled() -> FiltersActivity.start(
                view.getActivity(),
                VendorSearchState.getGroupId(),
                VendorSearchState.getSectorId(),
                VendorSearchState.getFilters(),
                true
            )
            FeatureFlags.isExpandedFiltersEnabled() -> FiltersExpandedActivity.start(
                view.getActivity(),
                hashMapOf(
                    "id_grupo" to VendorSearchState.getGroupId(),
                    "id_sector" to VendorSearchState.getSectorId()
                ),
                filterSource,
                true,
                null
            )
            else -> {}
        }
    }

    fun handleDeepLink(deepLink: String?) {
        try {
            if (navigationHelper.isAddressCollectorEnabled()) {
                // A match is either the resource pattern or the URL-encoded path. Both are checked
                // because the link may carry the path encoded.
                val isAddressList = (deepLink != null && deepLink.contains(context.getString(R.string.deep_link_pattern_address_collector_list)))
                        || (deepLink != null && deepLink.contains("tools%2Faddress-collector%2Flist"))
                if (isAddressList) {
                    val url = UrlNormalizer.normalize("${EnvironmentUrls.getWebBaseUrl()}/tools/address-collector/list")
                    dispatchInnerNavigation(null, url)
                    // This return keeps an address list link out of the menu URL handling below.
                    return
                }
            }

            // A logged-out user with an "authsolic" link gets a login dialog that cannot be
            // cancelled. The link loads from its callback.
            if (navigationHelper.isAuthRequestEnabled() && deepLink != null && deepLink.contains("authsolic") && !userStateView.isLoggedIn()) {
                view.showLoginDialog({ makeMenuUrl(deepLink, fromDeepLink = true) }, isCancelable = false)
            } else {
                makeMenuUrl(deepLink, fromDeepLink = true)
            }
        } catch(e: Exception) {
            // Any exception in the checks above still loads the link.
            makeMenuUrl(deepLink, fromDeepLink = true)
        }
    }


    fun importContacts(copyAction: String?, cancelLabel: String?) {
        // prepareImport runs before the permission check, so it happens whether or not the import
        // starts now.
        contactsManager.prepareImport(copyAction, cancelLabel)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showImportProgress()
            contactsManager.importContacts()
                .subscribeOn(io.reactivex.schedulers.a.a())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ contacts -> postContactsImport(contacts, cancelLabel) }) { err -> onContactsImportError(err) }
                .addTo(compositeDisposable)
        } else {
            // Without READ_CONTACTS, only a permission request with code 0 is made and no import
            // starts.
            ActivityCompat.requestPermissions(view.getActivity(), arrayOf(Manifest.permission.READ_CONTACTS), 0)
        }

    }

    override fun dismissLoading() {
        if (isWebViewScreen(getNavigator())) {
            val navigatorScreen = getNavigator() as? WebViewTab
            if (navigatorScreen != null) {
                navigatorScreen.getWebViewModel()?.let { wbscreen ->
                    val host = navigatorScreen as PlannerNavigationHost
                    if (wbscreen.isLoaded(wbscreen.getPageUrl(), host.getWebView())) {
                        geolocationManager.onPageLoaded(navigatorScreen)
                    }
                }
            }
        }
    }

    fun onContactsImportError(e: Throwable) {
        getProgressDialog().hide()

        // Empty contacts posts an empty array, and an import failure posts null. Any other error
        // only hides the dialog.
        when (e) {
            is ContactsManager.EmptyContactsException -> {
                postJsonEvent(JSONArray())
                Toast.makeText(
                    context,
                    context.getString(R.string.toast_error_import_empty),
                    Toast.LENGTH_SHORT
                ).show()
            }
            is ContactsManager.ImportException -> {
                postJsonEvent(null)
                Toast.makeText(
                    context,
                    context.getString(R.string.toast_error_importer),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun hideKeyboard() {
        if (isWebViewScreen(getNavigator())) {
            val navigatorScreen = getNavigator() as? WebViewTab
            // The check runs 500 ms later on the Timer thread, so the panel state is read at that
            // time. Pull to refresh is on only with a pull header and a panel that is not
            // expanded.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    var hasPullHeader = false
                    if (navigatorScreen != null) {
                        val webViewModel = navigatorScreen.getWebViewModel()
                        if (webViewModel != null && webViewModel.getPageConfig().getPullHeader() != null
                                && view.getSlidingPanel().panelState != SlidingUpPanelLayout.PanelState.EXPANDED) {
                            hasPullHeader = true
                        }
                    }
                    setPullToRefreshEnabled(hasPullHeader, 500, getJavaScriptInterfaceManager())
                }
            }, 500)
        }
    }

    fun postContactsImport(contacts: JSONArray, emailOption: String?) {
        getProgressDialog().hide()
        postJsonEvent(contacts)

        (navigationController.getCurrentScreen() as? PlannerNavigationHost)?.let { tab ->
            val url = contactsManager.buildImportUrl(emailOption, "/tools/GuestsImport")

            tab.getWebView()?.let { wv ->
                val data = "contacts=${URLEncoder.encode(contacts.toString())}"
                wv.postUrl(url, data.toByteArray())
            }
        }
    }

    override fun refreshHome() {
        // Slide offset and header translation are both reset to 0.
        val ANCHOR_START = 0f
        setSlideOffset(ANCHOR_START)
        setHeaderTranslation(ANCHOR_START)
    }

    override fun openDeepLink(authLink: String, unauthLink: String) {
        if (FeatureFlags.isNewNavigationEnabled()) {
            openAuthLinks(authLink, unauthLink)
        } else {
            openLegacyAuthLinks(authLink, unauthLink)
        }
    }

    override fun setNavigationVisible(visible: Boolean) {
        if (visible) {
            postJsonEvent(null)
            if (TextUtils.isEmpty(contactsManager.getCopyAction())) {
                getNavigationHost()?.getWebView()?.runCallback(contactsManager.getCopyAction())
            }
        } else {
            importContacts(contactsManager.getCopyAction(), contactsManager.getCancelLabel())
        }
    }

    fun loadUrlIfNotInternal(url: String, urlObj: URL, tab: Int, showTabPanelIcons: Boolean) {
        if (!isInternalUrl(urlObj)) {
            loadUrl(url, tab, showTabPanelIcons)
        }
    }

    override fun getHomeFragment(): Fragment {
        // With new navigation off, viewModel is null, so the last argument is true. With it on,
        // that argument is true only when notificationCount is null.
        val viewModel = if (FeatureFlags.isNewNavigationEnabled()) this else null
        val frag = ChecklistFragment.newInstance(this, { relayUserId(it) }, viewModel == null || viewModel.notificationCount == null)
        // The fragment is pushed onto the navigation controller before it is returned.
        navigationController.push(frag, tag = "checklistFragment")
        return frag
    }

    override fun showEmptyState() {
        resetUi()
        scrollToTop()
        setPullToRefreshEnabled(false, 0L, getJavaScriptInterfaceManager())
        setResetDone()
        getMoreMenu().setup({ getNavigationHost() }, { url ->
            val tab = navigationController.getCurrentTab().takeIf { FeatureFlags.isNewNavigationEnabled() }
            makeMenuUrl(url, tab ?: 0)
        }, { message, payload ->
            getChatView().reset()
            // An empty message counts as none, so no pending message is stored. The chat is reset
            // before opening either way.
            val pendingMessage = if (message.isNullOrEmpty()) null else message
            if (pendingMessage != null) {
                ChatState.setPendingMessage(pendingMessage)
            }
            getChatView().open(payload)
        })
        getMoreMenu().load()
        initTabs()
        showSplash()
        initPermissionDate()
        getReviewsPrompt().init()
        ReviewsUtils.init(view.getActivity())
        addNewSessionUseCase.invoke()
    }


    override fun setUserMenu(userMenu: UserMenu?)
    {
        // This runs on the UI thread because it updates the tabs and may be called from elsewhere.
        view.getActivity().runOnUiThread {
            // A null menu or login flag falls back to the stored menu's state.
            val isLogged = userMenu?.isLogged ?: UserMenuStore.getUserMenu().isLogged

            // The tab position changes only when the login state matches the stored menu's.
            if (UserMenuStore.getUserMenu().isLogged == isLogged) {
                setTabPosition(userMenu?.numMessages ?: 0)
            }
        }
    }
}
