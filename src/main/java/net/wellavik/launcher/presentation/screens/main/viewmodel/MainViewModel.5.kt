package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.content.Context
import android.net.NetworkInfo
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.base.hierarchy.HierarchyScreen
import net.wellavik.launcher.presentation.base.mvvm.MenuStateHolder
import net.wellavik.launcher.presentation.core.NavigableScreen
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.launcher.presentation.screens.main.model.MainUiEvent
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenu
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment
import net.wellavik.launcher.presentation.screens.webview.NavigableScreenWebView
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.launcher.utils.DefaultLocationHelper
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.UrlNormalizer
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.libraries.lib_events.interfaces.Events
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.libs.lib_oauth.managers.facebook.FacebookAuthError
import net.wellavik.libs.lib_oauth.managers.google.GoogleAuthError
import net.wellavik.libs.lib_pusher.PusherClient
import net.wellavik.libs.lib_pusher.model.RealtimePusherEvent
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableOwner
import net.wellavik.planner.lib.legacy.LegacyBridge
import net.wellavik.planner.libs.lib_consent.managers.ConsentManager
import net.wellavik.planner.multi.auth.activities.auth.model.AuthSession
import org.json.JSONArray
import org.koin.core.KoinComponent

/**
 * Main-screen view model that links the web view screens, the navigation controller, login flows
 * and downloads. Rx subscriptions kept in compositeDisposable end when it is cleared; the
 * auth-gateway, connectivity and login streams are not added to it.
 */
class MainViewModel(
    private val consentManager: ConsentManager,
    private val context: Context,
    private val view: MainView,
    private val moreMenu: MoreMenu,
    private val downloadHelper: DownloadHelper,
    private val navigationController: PlannerDeepNavigation,
    private val pusherClient: PusherClient,
    private val eventsManager: Events
) : ViewModel(), MainViewModelInputs, RxDisposableOwner, WebViewScreen, LegacyBridge, ConnectionAware,
    KoinComponent {

    lateinit var downloadListener: DownloadHelper.LocationHelper
    private var downloadType: String? = null

    private var currentTabIndex: Int = 0


    var hideUrlBar = false
    var slideOffset: Float = 0.toFloat()
    override fun showError(error: String?) {
        // Events are handled on the io thread before the switch to the main thread.
        val disposable = pusherClient.subscribeToChannel(error)
            .subscribeOn(Schedulers.io())
            .doOnNext { event ->
                if (event is RealtimePusherEvent) {
                    realtimeClient.handleEvent(event.payload)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(PusherEventsObservable())
        disposable.addTo(compositeDisposable)
    }

    override fun setSubtitle(jsonString: String) {
        // Runs on a plain new thread, outside the Rx schedulers.
        Thread(ShowJsonTask(this, jsonString)).start()
    }

    override fun onWebProgress(it: Float) {
        // With the new menu the header moves only while the view is active; otherwise it always
        // moves.
        if (FeatureFlags.isNewMenuEnabled()) {
            if (view.isActive()) {
                setHeaderTranslation(it)
            }
        } else {
            setHeaderTranslation(it)
        }
    }

    fun observeConsentJavascript() {
        val disposable = consentManager
            .javascript
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ consentScript ->
                if (consentScript.length > 0) {
                    Log.d(
                        "OneTrustPlanner",
                        "Setting Consent Javascript from MainViewModelImpl to all webview: $consentScript"
                    )

                    // The script is stored before refresh, and ConsentUpdated is posted only after
                    // both.
                    analyticsUtils.setConsentJavascript(consentScript)
                    analyticsUtils.refresh()
                    viewState.value = ViewState.Content(MainUiEvent.ConsentUpdated)
                }
            })
        disposable.addTo(compositeDisposable)
    }

    private var isPageReady = false

    override fun getNavigator(): NavigationScreen? {
        return navigationController.currentScreen
    }

    override fun onAuthResult(result: AuthSession) {
        // Set before branching, so every outcome below sees the user as logged in.
        userState.setLoginState("true", false)

        val token = result.token
        // Three outcomes: with a token, the current web view is asked to log in; with only a
        // refresh token, cookies are saved and the deep link is opened; with neither, cookies are
        // saved and the app returns to tab 0.
        if (token != null) {
            val webView = (navigationController.currentScreen as? Screen)?.webView
            if (webView != null) {
                val cookieStringData = result.cookieManager
                if (cookieStringData != null) {
                    // The four cookie values become string arguments of ensureAppLogin. Nothing
                    // runs if the current screen is not a Screen, has no web view, or the session
                    // has no cookie data.
                    webView
                        .evaluateJavascript("ensureAppLogin('${cookieStringData.loginCookie}', '${cookieStringData.sessionCookie}', '${cookieStringData.userCookie}', '${cookieStringData.hashCookie}');",
                            EnsureLoginCallback(cookieStringData, webView, result, this))
                }
            }
        } else if (result.refreshToken != null) {
            // Cookies are saved before the deep link is handled, so the link is opened after the
            // session cookies are stored.
            result.cookieManager?.let { new ->
                CookieStore.saveCookies(EnvironmentUrls.webBaseUrl, EnvironmentUrls.domain, new)
            }

            view.handleDeepLinkUrl(result.refreshToken)
        } else {
            result.cookieManager?.let { new ->
                CookieStore.saveCookies(EnvironmentUrls.webBaseUrl, EnvironmentUrls.domain, new)
            }

            // Tab 0 is selected only if another tab is active. The back stack is cleared after
            // navigating, so earlier screens are dropped.
            if (FeatureFlags.isNativeMenuEnabled()) {
                if (selectedTab != 0) {
                    val layout = view.tabLayout
                    layout.selectTab(
                        layout.getTabAt(0)
                    )
                }
                navigationController.navigateToTab(0)
                navigationController.clearBackStack()
            } else {
                view.showTab("${EnvironmentUrls.webBaseUrl}/app_menu.php", 0)
            }
        }
    }

    override fun openExternalLink(url: String?, type: String) {
        // A new helper is made on each call. showPanel reads this lateinit field, so it requires
        // an earlier openExternalLink.
        downloadListener = DefaultLocationHelper(context)
        downloadType = type
        val disposable = downloadHelper.downloadFile(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { file ->
                    relayDownloadFile(file, type, downloadListener)
                },
                { error ->
                    relayError(error)
                }
            )
        disposable.addTo(compositeDisposable)
    }

    fun observeAuthData() {
        getAuthGatewaySubject()
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(object : Observer<Pair<Boolean, AuthJsGatewayData?>> {
                override fun onSubscribe(d: Disposable) {}

                override fun onError(e: Throwable) {}

                override fun onComplete() {}

                override fun onNext(t: Pair<Boolean, AuthJsGatewayData?>) {
                    // There is no observeOn in this chain, so the value is posted rather than set.
                    menuState.authGatewayEvents.postValue(
                        Event(Pair(t.first, t.second))
                    )
                }
            })
    }

    override fun appFacebookLogin() {
        facebookAuthManager.login()
            .doOnError { error -> error.printStackTrace() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result is Success) {
                    (getNavigator() as? NavigableScreen)?.webViewModel
                        ?.loadUrl("${EnvironmentUrls.webBaseUrl}/app_facebook.php?access_token=${result.value}")
                } else if (result is Failure) {
                    // A cancelled Facebook login shows no toast; any other failure does.
                    if (result.error != FacebookAuthError.Cancelled) {
                        Toast.makeText(
                            view.hostActivity,
                            view.hostActivity.getString(net.wellavik.launcher.R.string.toast_error_facebook_login),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    override fun hideBadge() {
        try {
            ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Connectivity> {
                    override fun onSubscribe(d: Disposable) {
                        // Handed to setPollingDisposable rather than added to compositeDisposable.
                        setPollingDisposable(d)
                    }

                    override fun onNext(t: Connectivity) {
                        // Any state other than CONNECTED, CONNECTING included, counts as offline.
                        // Every change is published, but pusher reconnects only when connected.
                        val offline = t.state() != NetworkInfo.State.CONNECTED
                        menuState.connectionEvents.value =
                            Event(!offline)
                        if (!offline) {
                            pusherClient.reconnect()
                        }
                    }

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {}
                })
        } catch (e: Exception) {
            return
        }
    }

    override fun showPanel() {
        val observable = downloadHelper.downloadPendingFile().subscribeOn(
            Schedulers.io()
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            { file ->
                relayFileResult(file, downloadListener)
            },
            { error ->
                relayPushError(error)
            }
        )
        observable.addTo(compositeDisposable)
    }

    fun openLegacyAuthLinks(loggedInLink: String?, notLoggedInLink: String?) {
        val link =
            when {
                userState.isLoggedIn() -> loggedInLink
                else -> notLoggedInLink
            }

        try {
            // If navigateInner returns false or throws, the link falls back to makeMenuUrl.
            if (!navigateInner(null, UrlNormalizer.toUrl(link))) {
                makeMenuUrl(link)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            makeMenuUrl(link)
        }
    }

    override fun openMyProfile() {
        if (FeatureFlags.isNewMenuEnabled()) {
            if (view.isActive()) {
                clearBadge()
            }
        } else {
            clearBadge()
        }
    }

    override fun loadJavascriptPage(operation: String?, text: String?, selfTab: String?, shouldReload: Boolean, webView: JsInterfaceManager?) {
        // A null web view or operation does nothing, and unrecognized operations are ignored.
        if (webView == null || operation == null) {
            return
        }
        when (operation) {
            "JAVASCRIPT" -> {
                webView.executeJavascript(operation, text, selfTab)
                if (shouldReload) {
                    // runOnUiThread runs at once if already on the UI thread, otherwise it is
                    // queued.
                    view.hostActivity.runOnUiThread { hideKeyboard() }
                }
            }
            "SHOW_FLOATING_BUTTON" -> {
                if (shouldReload) {
                    // The result is posted only when shouldReload is true; 500 is passed through
                    // unchanged.
                    postJsResult(true, 500, webView)
                }
            }
            "HIDE_FLOATING_BUTTON" -> {
                if (shouldReload) {
                    postJsResult(false, 500, webView)
                }
            }
            "JAVASCRIPT_NAVBAR" -> {
                webView.executeNavbarJavascript(operation, text, selfTab)
                if (shouldReload) {
                    view.hostActivity.runOnUiThread {
                        updateWebView()
                    }
                }
            }
        }
    }

    fun openAuthLinks(loggedInLink: String?, notLoggedInLink: String?) {
        // notificationCount is used as the tab index here, 0 when null.
        navigationController.navigateToTab(notificationCount ?: 0)

        val link =
            when {
                userState.isLoggedIn() -> loggedInLink
                else -> notLoggedInLink
            }

        try {
            if (!navigateInner(null, UrlNormalizer.toUrl(link), true)) {
                makeMenuUrl(link, activeTab, true)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            makeMenuUrl(link)
        }
    }

    override fun setCounter(array: Int?) {
        // With array 5 the path is "/tools/VendorsCateg?id_categ=5"; with null it is
        // "/tools/Vendors".
        val url = "${EnvironmentUrls.webBaseUrl}/tools${if (array != null) {
            "/VendorsCateg?id_categ=$array"
        } else {
            "/Vendors"
        }}"
        with(UrlNormalizer) {
            val navigation = toUrl(url)
            // If navigateInner handles the URL the block yields null and the let is skipped;
            // otherwise the URL is opened in a tab.
            when {
                navigateInner(null, navigation, false) -> {
                    null
                }
                else -> {
                    this@MainViewModel
                }
            }
        }?.let {
            // Without the new menu the vendors always open in tab 1
            val tabId = if (FeatureFlags.isNewMenuEnabled()) {
                // With the new menu, notificationCount wins, then the current tab index.
                notificationCount ?: it.currentTabIndex
            } else {
                1
            }
            it.openUrl(url, tabId)
        }
    }

    override fun getZoomLevel(): Float {
        return slideOffset
    }

    fun postJsonEvent(items: JSONArray?) {
        eventsManager.jsonArrayEvents.postValue(Event(items))
    }

    override fun getMoreMenuView(): MoreMenu {
        return moreMenu
    }

    /**
     * Replaces the mobile host with the web host and the app scheme with https.
     */
    fun normalizeUrl(itemUrl: String?): String? {
        return itemUrl?.replace(EnvironmentUrls.mobileHost, EnvironmentUrls.webHost)
            ?.replace(EnvironmentUrls.appName + "://", "https://")
    }

    override fun dismissDialog() {
        // Tabs are disabled before the 750 ms hide animation starts.
        temporarilyDisableTabs()
        chatView.setAnimationDuration(750)
        chatView.hide()
    }

    override fun setSwipeEnabled(enabled: Boolean) {
        // Only enabling notifies the view; disabling skips it.
        if (enabled) {
            view.onSwipeEnabled()
        }

        // Screen instances go to handleScreenChange; every other screen goes to
        // handleNavigationBack with its index.
        navigationController.screens
            .forEachIndexed { i, screen ->
                when (screen) {
                    is Screen -> handleScreenChange(screen, enabled, getNavigator())
                    is HierarchyScreen -> handleNavigationBack(screen, enabled, getNavigator(), i)
                    else -> handleNavigationBack(screen, enabled, getNavigator(), i)
                }
            }

        // The dialog host is updated only when present and not showing.
        if (view.dialogHost != null && view.dialogHost?.isShowing == false) {
            view.dialogHost?.updateState(enabled)
        }
    }

    override fun setHeaderVisible(header: Boolean) {
        isPageReady = header
    }

    fun isOffline(): Boolean {
        return hideUrlBar
    }

    fun hideConnectionError() {
        val screen = getNavigator()
        if (screen is NavigableScreenWebView) {
            val error = (screen as NavigableScreen).webViewModel
            if (error != null) {
                error.dismissConnectionError()
            }
        }
    }

    override fun facebookLoginWithCallback(userId: String?) {
        facebookAuthManager.login()
            .doOnError { error -> error.printStackTrace() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result is Success) {
                    val callback = (getNavigator() as? NavigableScreen)?.webViewModel
                    // Gson quotes userId as a JavaScript string, so "42" is passed as "42" with
                    // quotes. A null userId inserts the literal null.
                    callback?.runJavascript("socialLoginDone('${result.value}', '2', ${userId?.let { Gson().toJson(it) }})")
                } else if (result is Failure) {
                    if (result.error != FacebookAuthError.Cancelled) {
                        Toast.makeText(
                            view.hostActivity,
                            view.hostActivity.getString(net.wellavik.launcher.R.string.toast_error_facebook_login),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    override fun createVendorsFragment(url: String?, argument: String?, argument21: String?, argument31: String?, key: Int): VendorsFragment {
        // A null URL is passed as an empty string.
        val fragment = VendorsFragment.newInstance(url ?: "", argument, argument21, argument31, chatView)
        navigationController.addFragment(fragment, key, "vendorsFragment")
        return fragment
    }

    val menuState: MenuStateHolder
        get() = view.menuState

    override fun googleLogin() {
        googleAuthManager.signIn()
            .doOnError { error -> error.printStackTrace() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result is Success) {
                    (getNavigator() as? NavigableScreen)?.webViewModel?.loadUrl("${EnvironmentUrls.webBaseUrl}/auth/google/login/app?idToken=${result.value.accessToken}")
                } else if (result is Failure) {
                    // Google cancellation is a type check, unlike the Facebook equality check;
                    // cancelling shows no toast.
                    if (result.error !is GoogleAuthError.Cancelled) {
                        Toast.makeText(
                            view.hostActivity,
                            view.hostActivity.getString(net.wellavik.launcher.R.string.login_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
    }
}
