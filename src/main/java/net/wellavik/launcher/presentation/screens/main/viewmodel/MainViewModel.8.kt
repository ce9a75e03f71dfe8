package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.j
import androidx.lifecycle.f0
import androidx.lifecycle.o0
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.core.core_domain_linkslayer.usecases.LinksLayerShowedUseCase
import net.wellavik.core_navigation.navigation_structure.interfaces.NativeScreen
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatBotManager
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatConfig
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.domain.managers.BranchManager
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.core.NavigableScreen
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.WebViewFragment
import net.wellavik.launcher.presentation.screens.main.MainActivity
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.presentation.screens.main.chat.ChatView
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenu
import net.wellavik.launcher.presentation.screens.webview.WebViewContainer
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.launcher.utils.DeepLinkManager
import net.wellavik.launcher.utils.FileDownloader
import net.wellavik.launcher.utils.FileOpener
import net.wellavik.launcher.utils.UrlClassifier
import net.wellavik.launcher.utils.UrlNormalizer
import net.wellavik.launcher.utils.UrlUtils
import net.wellavik.libraries.android.extensions.ContextUtils
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.libs.lib_oauth.managers.facebook.FacebookAuthManager
import net.wellavik.libs.lib_oauth.managers.google.GoogleAuthManager
import net.wellavik.libs.lib_preferences.usecases.userinfo.auth.saveauth.SaveAuthUseCase
import net.wellavik.libs.lib_preferences.usecases.userinfo.backgroundphoto.savebackgroundphoto.SaveBackgroundPhotoUseCase
import net.wellavik.libs.lib_preferences.usecases.userinfo.weddingdate.saveweddingdate.SaveWeddingDateUseCase
import net.wellavik.libs.lib_pusher.exception.PusherSubscriptionException
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEvent
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventChat
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventLead
import net.wellavik.notifications.InAppNotification
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableManager
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableOwner
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.launcher.presentation.screens.providers.ProvidersFragmentHost
import org.koin.core.KoinComponent

/**
 * Coordinates the main screen: URL routing from menus and new intents, badge and unread counts,
 * notifications, and Pusher events. Rx subscriptions are delegated to the disposables manager, and
 * each Lazy dependency is resolved on the first call to its getter.
 */
class MainViewModel : o0(),
    MainView,
    RxDisposableOwner,
    WebViewScreen,
    ProvidersFragmentHost,
    ConnectionAware,
    KoinComponent {

    private val disposables = RxDisposableManager()
    var active = false

    private val context: Context
    private val view: MainScreen
    var hideUrlBar: Boolean = false

    private val moreMenu: MoreMenu
    private val branchManager: BranchManager
    private val navigationController: PlannerDeepNavigation
    private val deepLinkManager: DeepLinkManager
    private val reviewsViewModel: ReviewsViewModel

    private val lazyCheckListFragment: Lazy<f0<ViewState>>
    private val authGatewaySubject: Lazy<io.reactivex.subjects.b<Pair<Boolean, AuthJsGatewayData>>>
    private val lazyProviders: Lazy<ChatBotManager>
    private val koinSessionLazy: Lazy<LinksLayerShowedUseCase>
    private val koinPrefsLazy: Lazy<SaveAuthUseCase>
    private val koinLazyA: Lazy<SaveWeddingDateUseCase>
    private val koinLazyB: Lazy<SaveBackgroundPhotoUseCase>
    private val facebookAuthManager: Lazy<FacebookAuthManager>
    private val googleAuthManager: Lazy<GoogleAuthManager>
    private val lazyDisposables: Lazy<List<MainTab>>
    private val badgeCount: Lazy<Int?>
    private val lazyInboxIndex: Lazy<Int?>
    private val progressDialog: Lazy<ProgressDialog>
    private val lazyPhotoHelper: Lazy<ReviewsStorage>
    private var downloadListener: FileDownloader.Listener? = null
    var fabLastState: Pair<String, Boolean>? = null

    /**
     * Runs on the UI thread of the host activity. Posting with the same notificationId replaces
     * any notification already shown under that id, so at most one of these is visible at a time.
     */
    override fun showDialogMessage(title: String?, message: String?, url: String?) {
        view.getHostActivity().runOnUiThread {
            val intent = Intent(context, MainActivity::class.java)
            // With SINGLE_TOP, a MainActivity already on top receives the URL through onNewIntent
            // instead of a second instance being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("URL", url)
            // FLAG_ONE_SHOT lets the PendingIntent fire only once; a second tap on the same
            // notification does nothing.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = j.e(
                context
            )
                .r(R.drawable.ic_stat_heart)
                .k(title)
                .j(message)
                .t(j.c().g(message))
                .h(ContextUtils.getColor(context, R.color.color_primary))
                .f(true)
                .s(defaultSoundUri)
                .q(1)
                .l(2)
                .i(pendingIntent)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notificationBuilder.b())
        }
    }

    override fun openWebView(id: String, value: Boolean) {
    }

    override fun postJsResult(visible: Boolean, delayMillis: Long, jsInterface: JsInterfaceManager?) {
        if (shouldPostJsResult(jsInterface, visible)) {
            // A null interface or null data becomes an empty string. fabLastState is recorded
            // before the UI post, so it holds the latest request even if the runnable has not run
            // yet.
            val data = jsInterface?.getData() ?: ""
            fabLastState = Pair(data, visible)
            view.getHostActivity().runOnUiThread(
                JsResultRunnable(
                    visible,
                    jsInterface,
                    delayMillis
                )
            )
        }
    }

    /**
     * When checkInternal is true, internal URLs are not loaded here and only external ones reach
     * loadUrl. When it is false, every URL is loaded.
     */
    fun handleUrlOpen(urlString: String?, url: URL?, index: Int, clearHistory: Boolean, checkInternal: Boolean) {
        if (checkInternal) {
            if (!isInternalUrl(url)) {
                loadUrl(urlString, index, clearHistory)
            }
        } else {
            loadUrl(urlString, index, clearHistory)
        }
    }

    fun setUnreadCountIfAllowed(count: Int, ownerId: String?) {
        // Skipped when there is an auth solicitation for the current title and this owner.
        if (!hasAuthSolicitation(view.getCurrentTitle(), ownerId)) {
            setUnreadCount(count)
        }
    }

    fun handleNewIntentUrl(url: String?) {
        val bundle = Bundle().apply {
            putString("url", url)
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        firebaseAnalytics.logEvent("handleOnNewIntentUrl", bundle)

        timber.log.a.g("LauncherUsersAndroid").j("onNewIntent UrlHideBar: %s", url)

        // Set before routing so the URL bar stays hidden for whichever path handles the URL. The
        // menu is closed first so it does not cover the new content.
        hideUrlBar = true
        // Close the more menu
        getMoreMenuView().close()

        // Routing order matters. Deep links win first, then Branch. Only a URL that neither
        // handles falls through to UrlNormalizer, which can either open it externally or open it
        // as an HTML file.
        if (deepLinkManager.canHandle(url)) {
            openUrl(url)
        } else if (!branchManager.handleUrl(url)) {
            UrlNormalizer.resolve(
                view.getHostActivity(),
                url,
                { externalUrl: String -> openExternalUrl(externalUrl) },
                { uri: Uri ->
                    ContextUtils.openFile(view.getHostActivity(), uri, "text/html")
                }
            )
        }
    }

    override fun finishActivity() {
        navigationController.getRootScreens().forEach {
            // Other root screens are closed only when the FAB is visible for the current
            // navigator; the current screen itself is never closed here.
            if (it != getNavigator() && isFabVisibleFor(getNavigator())) {
                (it as Screen).getWebViewModel()?.close()
            }
        }
    }

    fun updateShortcutBadge(count: Int, ownerId: String?) {
        if (!hasAuthSolicitation(view.getCurrentTitle(), ownerId)) {
            setBadgeCount(count)
        }
    }

    fun handlePermissionError(error: Throwable?) {
        if (error is FileDownloader.MissingPermissionException) {
            // The permission result comes back to the host activity with request code 5, so that
            // code must match where the result is checked.
            ActivityCompat.requestPermissions(
                view.getHostActivity(),
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                5
            )
        } else {
            Toast.makeText(
                view.getHostActivity(),
                context.getString(R.string.onboarding_error_default),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun setBanner(first: String?, second: String?) {
        var secondPosition: String? = null
        // Only "top", "bottom", "both" and "none" are accepted, case-insensitively, and they are
        // normalised to lower case. For example, "TOP" becomes "top" and "left" becomes null.
        val firstPosition: String? = "top".takeIf { it.equals(first, ignoreCase = true) }
            ?: "bottom".takeIf { it.equals(first, ignoreCase = true) }
            ?: "both".takeIf { it.equals(first, ignoreCase = true) }
            ?: "none".takeIf { it.equals(first, ignoreCase = true) }

        secondPosition = "top".takeIf { it.equals(second, ignoreCase = true) }
            ?: "bottom".takeIf { it.equals(second, ignoreCase = true) }
            ?: "both".takeIf { it.equals(second, ignoreCase = true) }
            ?: "none".takeIf { it.equals(second, ignoreCase = true) }

        // If either position is unrecognised, nothing is applied. The banner is set on the UI
        // thread and only when the current navigator is a deep screen.
        firstPosition?.let { resolvedFirst ->
            secondPosition?.let { resolvedSecond ->
                view.getHostActivity().runOnUiThread {
                    if (isDeepScreen(getNavigator())) {
                        (getNavigator() as? Screen)?.getWebViewModel()?.let {
                            (getNavigator() as? Screen)?.getWebViewModel()?.setBanner(resolvedFirst, resolvedSecond)
                        }
                    }
                }
            }
        }
    }

    override fun buildMenuUrl(urlString: String?, index: Int, clearHistory: Boolean, checkInternal: Boolean) {
        try {
            val url = UrlUtils.toUrl(urlString)
            val host = url.host
            val path = url.path
            val isAppDomain = EnvironmentUrls.endsWithAppDomain(host)
            // An app-domain URL with no path means "home". It reloads the home URL only if the
            // home screen is current and has a web view model; otherwise it is ignored.
            if (isAppDomain && TextUtils.isEmpty(path)) {
                if (isHomeScreen(getNavigator())) {
                    if ((getNavigator() as? Screen)?.getWebViewModel() != null) {
                        loadUrl(MainTabsUseCase.getHomeUrl(), clearHistory = clearHistory)
                    }
                }
            } else {
                try {
                    // Any host containing play.google.com is sent to the catch branch below, so it
                    // opens in the browser instead of inside the app.
                    if ("play.google.com" in host) {
                        throw MalformedURLException()
                    }
                    if (EnvironmentUrls.endsWithAppDomain(host)) {
                        if (FeatureFlags.isNewUrlLoadingEnabled()) {
                            handleUrlOpen(urlString, url, index, clearHistory, checkInternal)
                        } else {
                            loadUrlIfNotInternal(urlString, url, index, clearHistory)
                        }
                    } else {
                        view.loadExternalUrl(urlString)
                    }
                } catch (e: MalformedURLException) {
                    urlString?.let {
                        ContextUtils.openInBrowser(view.getHostActivity(), it)
                    }
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    fun updateShortcutBadgeDirect(count: Int, ownerId: String?) {
        if (!hasAuthSolicitation(view.getCurrentTitle(), ownerId)) {
            // Zero and negative counts take the second branch.
            if (count > 0)
                me.leolin.shortcutbadger.c.a(context, count)
            else
                me.leolin.shortcutbadger.c.d(context)
        }
    }

    fun deliverFileCallback(file: File?, listener: FileDownloader.Listener?) {
        // Only FileOpener listeners are served, and only while online. The bubble is made visible
        // before the file is opened.
        if (listener is FileOpener) {
            if (!isOffline()) {
                setBubbleVisible(true)
                listener.open(view.getHostActivity(), file)
            }
        }
    }

    override fun getCompositeDisposable(): io.reactivex.disposables.b {
        return disposables.getCompositeDisposable()
    }

    fun getChatManager(): ChatBotManager = lazyProviders.value

    fun getFacebookAuthManager(): FacebookAuthManager =
        facebookAuthManager.value

    fun getGoogleAuthManager(): GoogleAuthManager = googleAuthManager.value

    override fun getMainTabs(): List<MainTab> = lazyDisposables.value

    fun getLinksLayerShowedUseCase(): LinksLayerShowedUseCase =
        koinSessionLazy.value

    fun getBadgeCount2(): Int? = badgeCount.value

    fun getAuthGatewaySubject(): io.reactivex.subjects.b<Pair<Boolean, AuthJsGatewayData>> =
        authGatewaySubject.value

    override fun getSubscribeScheduler(): io.reactivex.s = disposables.getSubscribeScheduler()

    override fun getObserveScheduler(): io.reactivex.s = disposables.getObserveScheduler()

    override fun <T> subscribeTo(
        observable: io.reactivex.n<T>,
        observeScheduler: io.reactivex.s,
        subscribeScheduler: io.reactivex.s?,
        action: (T) -> Unit
    ) {
        disposables.subscribeTo(observable, observeScheduler, subscribeScheduler, action)
    }

    override fun onLogout() {
        disposables.onLogout()
    }

    fun getProgressDialog(): ProgressDialog = progressDialog.value

    fun getReviewsStorage(): ReviewsStorage = lazyPhotoHelper.value

    fun getSaveAuthUseCase(): SaveAuthUseCase = koinPrefsLazy.value

    fun getSaveBackgroundPhotoUseCase(): SaveBackgroundPhotoUseCase =
        koinLazyB.value

    fun getSaveWeddingDateUseCase(): SaveWeddingDateUseCase = koinLazyA.value

    override fun getViewState(): f0<ViewState> = lazyCheckListFragment.value

    override fun getNotificationCount(): Int? = lazyInboxIndex.value

    override fun updateTitle(vendorId: String, selected: Boolean) {
    }

    override fun onRefreshRequested() {}

    override fun onCloseRequested() {}

    inner class PusherSubscriptionObserver : io.reactivex.observers.a<PusherSubscriptionEvent>() {
        override fun f(pusherSubscriptionEvent: PusherSubscriptionEvent) {
            if (pusherSubscriptionEvent is PusherSubscriptionEventLead) {
                handleLeadEvent(pusherSubscriptionEvent)
            } else if (pusherSubscriptionEvent is PusherSubscriptionEventChat) {
                handleChatEvent(pusherSubscriptionEvent)
            }
        }

        fun handleChatEvent(event: PusherSubscriptionEvent) {
            // Chat events are ignored below Lollipop and whenever the current navigator is not a
            // NavigableScreen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                event as PusherSubscriptionEventChat
                val conversation = event.conversation
                if (getNavigator() is NavigableScreen) {
                    val title = stripHtmlTags(conversation.title ?: "")
                    val viewChat: ChatView = getChatView()
                    // The chat view is opened and configured only when it is closed or hidden. An
                    // open chat just receives the message and unread count below.
                    if (ChatConfig.isClosed || ChatConfig.isHidden) {
                        viewChat.open()
                        val minimized = ChatConfig.minimizedValue
                        if (conversation.layout != null) {
                            // A conversation with a layout is not handled on this path
                            throw NullPointerException()
                        }
                        viewChat.configure(
                            minimized,
                            null,
                            conversation.delay ?: 0,
                            conversation.message
                        )
                    }

                    // A null message counts as 0. A message that is not a decimal integer makes
                    // parseInt throw NumberFormatException.
                    viewChat.showMessage(
                        title,
                        conversation.delay ?: 0,
                        conversation.message?.let { Integer.parseInt(it) } ?: 0
                    )
                    viewChat.setUnreadMessages(conversation.message?.let { Integer.parseInt(it) } ?: 0)
                }
            }
        }

        fun handleLeadEvent(event: PusherSubscriptionEvent) {
            event as PusherSubscriptionEventLead

            // The same count and owner are relayed to every badge target. The unread count is
            // relayed only when the tasks tab is enabled.
            relayTabBadge(event.data.count, event.data.ownerId)
            relayMessageCount(event.data.count, event.data.ownerId)
            relayBadgeUpdate(event.data.count, event.data.ownerId)

            if (MainTabsUseCase.isTasksTabEnabled()) {
                relayUnreadCount(event.data.count, event.data.ownerId)
            }

            val title = event.data.title
            val message = event.data.message
            val url = event.data.url

            // For "leadRead" and "newLead" events the notification is suppressed while its content
            // is on screen; all other types notify every time. Both paths still broadcast the URL
            // to the web views.
            if (isLeadEvent(event)) {
                showNotificationIfHidden(title, message, url)
            } else {
                showNotificationAlways(title, message, url)
            }
            getMoreMenuView().updateUnreadCount(event.data.count)

            // Tabs are refreshed only for lead events.
            if (isLeadEvent(event)) {
                sharedEvents.refreshTabs.value = Event(true)
            }
        }

        override fun a(error: Throwable) {
            // Errors other than PusherSubscriptionException are ignored.
            if (error is PusherSubscriptionException) {
                // Retries while retryCount is at most 3, each after a 2000 ms pause. The pause
                // runs on a separate thread so the calling thread is not blocked. The exception
                // message is passed as the subscribeToChannel argument.
                if (retryCount <= 3) {
                    timber.log.a.g("PUSHER_USERS").a(
                        "SUBSCRIBING -> There was an error. Retrying subscription %d",
                        retryCount
                    )
                    retryCount++
                    Thread(Runnable {
                        try {
                            Thread.sleep(2000)
                            subscribeToChannel(error.message)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }).start()
                } else {
                    timber.log.a.g("PUSHER_USERS").a("SUBSCRIBING -> Unrecoverable error. Reached maximum retries!")
                }
            }
        }

        override fun b() {}

        fun stripHtmlTags(text: String): String {
            // Removes every "<...>" run, then caps the text at 105 characters plus "...". For
            // example, a 110-character title becomes 105 characters followed by "...", 108 in
            // total.
            var stripped = Regex("(<([^>]+)>)").replace(text, "")
            if (stripped.length > 105) {
                stripped = stripped.substring(0, 105) + "..."
            }
            return stripped
        }

        /**
         * Passes the URL to the web view of every open web view screen.
         */
        fun broadcastUrlToWebViews(url: String?) {
            // A null or empty URL is not broadcast.
            if (TextUtils.isEmpty(url)) return
            val screens = navigationController.getStackedScreens()
            for (screen in screens) {
                if (screen is WebViewFragment) {
                    // Every WebViewFragment on the stack must also be a WebViewContainer,
                    // otherwise this cast throws ClassCastException.
                    val webView = (screen as WebViewContainer).getWebView()
                    webView?.notifyUrl(url)
                }
            }
        }

        /**
         * Show notification only if the related URL is not currently shown.
         */
        fun showNotificationIfHidden(title: String?, message: String?, url: String?) {
            // A null message goes straight to showNotification, which then shows nothing because
            // it requires a non-empty message.
            if (message != null) {
                if (!isUrlCurrentlyShown(message)) {
                    showNotification(title, message)
                }
            } else {
                showNotification(title, message)
            }
            broadcastUrlToWebViews(url)
        }

        /**
         * Always show notification regardless of current visibility.
         */
        fun showNotificationAlways(title: String?, message: String?, url: String?) {
            showNotification(title, message)
            broadcastUrlToWebViews(url)
        }

        /**
         * Display the notification to the user.
         */
        fun showNotification(title: String?, message: String?) {
            // Needs a non-empty title and message, and no visible FAB.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message) && !isFabVisible()) {
                view.showInAppNotification(title, message, InAppNotification.ActionButton.DEFAULT)
            }
        }

        /**
         * Check if the given URL matches the URL currently displayed in the active WebView.
         */
        fun isUrlCurrentlyShown(url: String?): Boolean {
            var matchedUrl = false
            // For a WebViewFragment the result is true only when the host web view's URL is
            // supported and matches. A missing host or web view yields null, which is treated as
            // false. For a NativeScreen, only whether the URL is supported is checked. Any other
            // screen yields false.
            val activeWebView = getNavigator().let {
                if (it is WebViewFragment) {
                    val navigationHost = getNavigationHost() ?: return@let null
                    navigationHost.getWebView()?.let { webView ->
                        val content = webView.url
                        UrlClassifier.isSupported(content) && UrlClassifier.matches(content, url)
                    }
                } else if (it is NativeScreen) {
                    UrlClassifier.isSupported(url)
                } else {
                    false
                }
            }
            if (activeWebView != null) matchedUrl = activeWebView
            return matchedUrl
        }

        fun isLeadEvent(event: PusherSubscriptionEventLead?): Boolean {
            return event?.data?.type?.let {
                // The inner return exits isLeadEvent directly. A null event, data or type gives
                // false.
                return "leadRead" == it || "newLead" == it
            } ?: false
        }
    }


}
