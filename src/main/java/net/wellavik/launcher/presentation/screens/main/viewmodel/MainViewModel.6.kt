package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import java.net.MalformedURLException
import java.net.URL
import java.security.SecureRandom
import java.util.regex.Pattern
import net.wellavik.core.core_domain_review.usecases.setappversion.SetAppVersion
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.data.utils.UserUtils
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.no_content.NoContentState
import net.wellavik.launcher.presentation.base.hierarchy.HierarchicalWebViewFragment
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.WebScreen
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.UrlNormalizer
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libraries.lib_design_system.extension.showBadge
import net.wellavik.libs.lib_oauth.managers.google.GoogleLoginError
import net.wellavik.libs.lib_oauth.managers.model.UserInfo
import net.wellavik.navigation_structure.interfaces.NavigationEntry
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableOwner
import net.wellavik.planner.lib.legacy.LegacyPlannerOwner
import net.wellavik.planner.multi.checklist.presentation.fragments.taskdetail.TaskDetailFragment
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import timber.log.Timber

class MainViewModel(
    private val setAppVersionUC: SetAppVersion,
    private val context: Context,
    private val view: MainScreen,
    private val userState: UserState,
    private val downloadHelper: DownloadHelper,
    private val navigationController: PlannerDeepNavigation,
    private val deepLinkTracker: DeepLinkTracker,
) : ViewModel(), MainView, RxDisposableOwner, WebViewScreen, LegacyPlannerOwner, ConnectionAware,
    KoinComponent {

    // region Properties
    private var fabVisible = false
    var noContent: NoContentState? = null
        private set
    // endregion

    // region Flags
    private var hideUrlBar: Boolean = false
    var hasPendingDownload = false
    private var inboxTabIndex = 0
    private var active = false
    // endregion

    private var downloadListener: DownloadHelper.Listener? = null

    // region Lifecycle
    override fun onPause() {
        // onPause marks a pending download. finishView needs this flag before it may reload the
        // current tab when the screen returns.
        fabVisible = true
        setVisibleToUser(false)
        setInteractive(false)

        hasPendingDownload = true
        CookieStore.save()
        reviewsView.onPause()
        downloadHelper.onPause()
    }

    override fun onCleared() {
        compositeDisposable.f()
        super.onCleared()
    }
    // endregion

    // region Navigation
    override fun onBackPressed() {
        // An open more-menu takes the back press before any navigation.
        if (moreMenuView.isOpen()) {
            moreMenuView.close()
        } else {
            val hierarchyEnabled = FeatureFlags.isHierarchicalNavigationEnabled()
            // With the hierarchy flag off, isInHierarchicalMenu is always false.
            val hierarchicalNavigationController: MainViewModel? = if (hierarchyEnabled) this@MainViewModel else null
            val isInHierarchicalMenu =
                hierarchicalNavigationController?.let {
                    it.navigationController.getCurrentTabIndex() == it.getHierarchicalTabIndex()
                } ?: false
            if (navigationController.canGoBack(hierarchyEnabled, isInHierarchicalMenu)) {
                navigationController.goBack()
            } else {
                // With no back history left, the host is finished.
                view.finishHost()
            }
        }
    }

    override fun setPageIndex(index: Int) {
        // Work is posted to the UI thread, so this may be called from any thread.
        view.hostActivity.runOnUiThread {
            val screen = navigationController.getRootEntry(index)
            if (screen is WebScreen) {
                val nav = screen as? Screen
                if (nav != null) {
                    // Tapping a tab goes back one step in its history; with no history the tab is
                    // reset to its root.
                    if (nav.canGoBack()) {
                        nav.goBack()
                    } else {
                        navigationController.resetTab(index)
                    }
                }
            }
        }
    }

    fun loadUrl(url: String, tabIndex: Int, forceReload: Boolean) {
        var entry: NavigationEntry? =
            if (FeatureFlags.isHierarchicalNavigationEnabled()) navigationController.getCurrentEntry() else null
        // Without a current entry the first tab is selected and its root screen is used
        if (entry == null) {
            if (getBadgeCount() != 0) {
                view.tabLayout.G(view.tabLayout.getTabAt(0))
            }
            entry = navigationController.getRootEntries()[0]
        }
        try {
            // A URL handled by a native screen is not loaded in a web view; only the more-menu is
            // closed.
            if (!openNativeScreen(null, UrlNormalizer.normalize(url))) {
                if (entry is HierarchicalWebViewFragment) {
                    if (FeatureFlags.isHierarchicalNavigationEnabled()) {
                        openInHierarchy(url, tabIndex, forceReload = forceReload)
                    } else {
                        // With the flag off, the URL always goes to tab 0 and forceReload is not
                        // passed.
                        openInHierarchy(url, 0)
                    }
                } else if (isDeepScreen(entry)) {
                    (entry as Screen).getWebViewModel()?.loadUrl(url)
                }
            } else if (moreMenuView.isOpen()) {
                moreMenuView.close()
            }
        } catch (e: MalformedURLException) {
            // A malformed URL is logged and nothing is loaded.
            Timber.i(e)
        }
    }
    // endregion

    // region User Management
    override fun onGUIDReceived(guid: String) {
        UserUtils.getCurrentUser().guid = guid
        openLogin(guid)
    }
    // endregion

    // region Urls
    val currentUrl: URL?
        get() {
            // Any failure gives null: no current screen, no web view, or a URL that java.net.URL
            // rejects.
            try {
                val currentScreen = navigationHost
                if (currentScreen != null) {
                    val webView = currentScreen.getWebView()
                    if (webView != null) {
                        return URL(webView.url)
                    }
                }
            } catch (e: Exception) {
            }

            return null
        }

    fun isSameUrlPath(firstUrl: String?, secondUrl: String?): Boolean {
        var isSame = false
        if (!firstUrl.isNullOrEmpty() && !secondUrl.isNullOrEmpty()) {
            val first = Uri.parse(firstUrl)
            val second = Uri.parse(secondUrl)
            if (first != null && second != null && !TextUtils.isEmpty(first.encodedPath) &&
                !TextUtils.isEmpty(second.encodedPath)
            ) {
                isSame = TextUtils.equals(first.encodedPath, second.encodedPath)
            }
        }
        return isSame
    }
    // endregion

    // region Tab Management
    fun refreshTab(index: Int) {
        val wv = navigationController.getRootEntries()[index]
        if (wv is WebScreen) {
            val currentScreen = wv as WebScreen
            if (currentScreen.getWebView() != null) {
                val currentUrl = getCleanUrl(currentScreen)
                // "about:blank" counts as not loaded and leads to the initial-load branch.
                if (currentUrl != null && currentUrl != "about:blank") {
                    if (isDeepScreen(navigator) && (navigator as? Screen)?.getWebViewModel() != null && currentUrl == currentScreen.getWebViewModel()?.getLoadedUrl()) {
                        val communityTabIndex = getCommunityTabIndex()
                        // Tab 0 and the community tab are refreshed through a JS callback; other
                        // tabs get a full reload.
                        if (index != 0 && index != communityTabIndex) {
                            Timber.tag("LauncherUsersAndroid").a("3 - UpdateRefresh - Second loading for Vendors and Inspiration")
                            chatView.reloadScreen(currentScreen)
                            return
                        }
                        Timber.tag("LauncherUsersAndroid").a("2 - UpdateRefresh - Second loading for Community or first Tab")
                        runJsCallback(
                            currentScreen.getWebView(),
                            currentUrl,
                            if (currentScreen.getWebView() != null) currentScreen.getWebView()?.url else "",
                        )
                        return
                    }
                    Timber.tag("LauncherUsersAndroid").a("4 - UpdateRefresh - Else")
                    chatView.reloadScreen(currentScreen)
                } else if (navigator is Screen && (navigator as? Screen)?.getWebViewModel() != null) {
                    // The initial URL is skipped while a deep link is loading into this tab, so it
                    // doesn't replace the deep link.
                    if (!deepLinkTracker.isLoadingDeepLink(index)) {
                        currentScreen.getWebViewModel()?.loadInitialUrl()
                    } else Timber.tag("LauncherUsersAndroid").a("Not loading initial URL because deep link is loading")
                    Timber.tag("LauncherUsersAndroid").a("1 - UpdateRefresh - Initial load for all sections")
                }
            }
        }
    }

    fun setLastTabWithContentIndex(index: Int) {
        inboxTabIndex = index
    }

    fun getTabIndex(nav: Screen?): Int {
        val navigationEntries = navigationController.getRootEntries()
        if (nav != null) {
            // The last root entry is never compared. Each entry before it is cast to
            // WebViewFragment, and the cast throws if the entry is of another type.
            for (i in 0 until navigationEntries.size - 1) {
                val navigationEntry = navigationEntries[i] as WebViewFragment
                if (navigationEntry == nav) {
                    return i
                }
            }
        }
        // A null screen and a screen with no match both give 0, the same as the first tab.
        return 0
    }

    override fun setTabPosition(index: Int) {
        view.tabLayout.getTabAt(0)?.showBadge(index)
    }

    override fun setLoadingOverlay(enabled: Boolean) {
        view.hostActivity.runOnUiThread {
            if (isDeepScreenView(navigator) && (navigator as? Screen)?.getWebViewModel() != null) {
                (navigator as? Screen)?.getWebViewModel()?.showLoadingOverlay(enabled)
            }
        }
    }

    override fun showEmptyTab(noContent: NoContentState?) {
        this.noContent = noContent
    }

    override fun finishView() {
        if (!hideUrlBar &&
            hasPendingDownload &&
            !chatView.isChatOpen()
        ) {
            val badgeCount = getBadgeCount()
            val notificationCount = getNotificationCount()
            // A reload is considered only when the notification count is unknown or differs from
            // the badge count.
            if (notificationCount == null || badgeCount != notificationCount) {
                val screens = navigationController.getTabEntries(badgeCount)
                if (screens != null) {
                    // Only a tab with exactly one entry is reloaded, and only when the loaded URL
                    // and the web view URL share a path.
                    if (screens.size ==
                        1
                    ) {
                        val nav = screens[0]
                        if (nav is WebScreen) {
                            val screenNav = nav as WebScreen
                            if (screenNav.getWebView() != null && screenNav.getWebViewModel() != null) {
                                val loadedUrl = screenNav.getWebViewModel()?.getLoadedUrl()
                                val webView = screenNav.getWebView()
                                val isSameUrl = isSameUrlPath(loadedUrl, webView?.url)
                                if (isSameUrl) {
                                    screenNav.getWebViewModel()?.reload()
                                }
                            }
                        } else if (nav is HierarchicalWebViewFragment) {
                        }
                    } else {
                        screens.size
                    }
                }
            }
        }
    }

    override fun resumePendingCallback() {
        // The pending callback runs only when both the callback and its data are present.
        if (isDeepScreen(navigator) && (navigator as? Screen)?.getWebViewModel() != null) {
            val jsInterfaceManager = (navigator as? Screen)?.getWebViewModel()?.getJsInterfaceManager()
            if (jsInterfaceManager != null) {
                val callback = jsInterfaceManager.getPendingCallback()
                if (callback != null) {
                    val data = jsInterfaceManager.getPendingData()
                    if (data != null) {
                        runPendingCallback(callback, data)
                    }
                }
            }
        }
    }
    // endregion

    // region Web Actions
    override fun handleUrl(url: String): Boolean {
        val screens = navigationController.getRootEntries()

        // True when the first tab's root screen is shown and the URL path matches the hide-action-bar pattern.
        val pattern =
            Pattern.compile(context.getString(R.string.pattern_home_hide_actionbar))
        try {
            val parsedUrl = URL(url)
            // Only the path is matched, not the query. matches() needs the whole path to fit the
            // pattern. A URL that fails to parse gives false.
            return navigator == screens[0] && pattern.matcher(parsedUrl.path).matches()
        } catch (e: Exception) {
        }

        return false
    }

    override fun openWebLink(link: String?, dataEncoded: String) {
        // Malformed Base64 throws IllegalArgumentException here, outside the JSONException
        // handler, so the caller receives it.
        val data: String = Base64.decode(dataEncoded, Base64.DEFAULT).toString(Charsets.UTF_8)
        try {
            val jsonObject = JSONObject(data)
            // Only the "FACEBOOK" type is acted on. The message is shown only when a non-empty url
            // is present; text may stay empty.
            if (TextUtils.equals(jsonObject.optString("type"), "FACEBOOK")) {
                var text = ""
                var url = ""
                if (jsonObject.has("text")) {
                    text = jsonObject.optString("text")
                }
                if (jsonObject.has("url")) {
                    url = jsonObject.optString("url")
                }
                if (!TextUtils.isEmpty(url)) {
                    view.showMessage(text, url)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun notifyUser(errorCallbackBase64: String, targetUrlJSONBase64: String) {
        // Both arguments arrive Base64-encoded and are decoded as UTF-8. The relay runs on the UI
        // thread.
        val nativeCallback: String = Base64.decode(errorCallbackBase64, Base64.DEFAULT).toString(Charsets.UTF_8)
        val message: String = Base64.decode(targetUrlJSONBase64, Base64.DEFAULT).toString(Charsets.UTF_8)
        view.hostActivity.runOnUiThread(Runnable { relayUserAction(nativeCallback, message) })
    }

    override fun notifyView() {
        view.notifyView()
    }

    override fun setAppVersion(appVersion: String) {
        setAppVersionUC.execute(appVersion)
    }

    override fun getUserStateView(): UserState {
        return userState
    }

    override fun googleLoginWithCallback(callback: String?) {
        googleAuthManager.signIn()
            .n { result -> result }
            .m(AndroidSchedulers.mainThread())
            .q { result ->
                if (result is Success) {
                    val nav = navigator as? Screen
                    val webViewModel = nav?.getWebViewModel()

                    if (webViewModel != null) {
                        val userInfo = result.value as UserInfo
                        val code = userInfo.accessToken
                        // Gson turns the String into a quoted, escaped JSON literal, so it can sit
                        // in the JS call as a string argument. For example, done becomes "done". A
                        // null callback is written as the bare JS null.
                        val finalCallback = if (callback == null) null else Gson().toJson(callback)
                        // The access token is placed inside single quotes as the first argument of
                        // socialLoginDone.
                        webViewModel.evaluateJavascript(
                            "socialLoginDone('" + code + "', '1', " + finalCallback + ")",
                        )
                    }
                } else if (result is Failure &&
                    result.error !is GoogleLoginError.Cancelled
                ) {
                    Toast.makeText(
                        view.hostActivity,
                        view.hostActivity.getString(R.string.login_error),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
    }

    /**
     * Adds forceNoChat=1 at most once. For example, "a?b=1" becomes "a?b=1&forceNoChat=1" and "a"
     * becomes "a?forceNoChat=1". A URL that already carries it comes back unchanged.
     */
    fun appendForceNoChat(url: String): String {
        var finalUrl = url
        if (finalUrl.contains("&forceNoChat=1") || finalUrl.contains("?forceNoChat=1")) {
            return finalUrl
        }
        if (finalUrl.contains("?")) {
            finalUrl += "&forceNoChat=1"
        } else if (!finalUrl.contains("?")) {
            finalUrl += "?forceNoChat=1"
        }
        return finalUrl
    }

    fun trackDeepLinkReferrer(url: String, bundle: Bundle?) {
        try {
            if (bundle != null) {
                // A referrer that isn't a Uri throws ClassCastException, which the catch below
                // logs. Tracking is recorded only when a referrer is present.
                val referrer = bundle.get(Intent.EXTRA_REFERRER) as Uri?
                if (referrer != null) {
                    deepLinkTracker.setDeepLinkUrl(url)
                    deepLinkTracker.setReferrer(referrer.toString())
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        var nativeURL: String? = null
        var extras: Bundle? = null
        if (intent != null) {
            extras = intent.extras
            // A "URL" extra takes precedence over ACTION_VIEW data. The referrer is tracked only
            // for the URL that was chosen.
            if (extras != null && extras.containsKey("URL")) {
                nativeURL = normalizeUrl(extras.getString("URL"))
                trackDeepLinkReferrer(nativeURL, extras)
            } else if (Intent.ACTION_VIEW == intent.action && intent.data != null &&
                !intent.dataString.isNullOrEmpty()
            ) {
                nativeURL = normalizeUrl(intent.dataString)
                trackDeepLinkReferrer(nativeURL, extras)
            }
        }
        if (nativeURL != null) {
            handleNewIntentUrl(nativeURL)
        }
    }

    override fun setBackEnabled(enabled: Boolean) {
        active = enabled
    }

    fun handleStoragePermissionError(error: Throwable?) {
        if (error is DownloadHelper.PermissionException) {
            // Only a permission failure asks for storage access; any other error shows the generic
            // error toast.
            ActivityCompat.requestPermissions(
                view.hostActivity,
                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                5,
            )
        } else {
            Toast.makeText(
                view.hostActivity,
                context.getString(R.string.onboarding_error_default),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    fun showImportProgress() {
        val dialog = progressDialog
        dialog.setMessage(dialog.context.getString(R.string.alert_button_contact_loading))
        dialog.setIndeterminate(true)
        // Back cannot dismiss the dialog while the import runs.
        dialog.setCancelable(false)
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.show()
    }

    /**
     * The panel counts as expanded only when the flag is on, the user is logged in and has a
     * planner.
     */
    override val isPanelExpanded: Boolean
        get() = FeatureFlags.isPanelEnabled() && getUserStateView().isLoggedIn() && getUserStateView().hasPlanner()
    // endregion

    // region Utility Methods
    fun generateVerificationCode(): Int {
        val r = SecureRandom()
        val min = 1000
        val max = 9999
        // nextInt's bound is exclusive, so the code falls in 1000..9998: nextInt(8999) gives
        // 0..8998, plus 1000.
        return r.nextInt(max - min) + min
    }

    override fun getFragmentAt(tabIndex: Int): Fragment? {
        val checkListFragment = TaskDetailFragment.newInstance(tabIndex) { url -> relayUserId(url) }
        // The fragment is pushed before it is returned, so the caller gets one already on the
        // navigation stack.
        navigationController.pushFragment(checkListFragment, tag = "taskDetailFragment")
        return checkListFragment
    }
    // endregion
}
