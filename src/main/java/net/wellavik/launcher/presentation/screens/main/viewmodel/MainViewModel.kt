/*
 * Drives the main screen's tabs and web pages from one view model that the activity, the pages'
 * bridge and the native screens all call back into. Construction starts the auth-gateway and
 * connectivity streams and registers with the user state and chat. loadInitialData then gives each
 * MainTab position its root screen, adds the tab bar's tabs and starts the navigation controller,
 * and the tab listener and navigation calls rely on that order. A tab tap goes through
 * onTabSelected to openTab, which picks web, native or menu handling; a URL from the menu, a deep
 * link or a new intent goes through navigateToUrl or loadUrl to navigateInner and the
 * NavigationHelper, and falls back to loading in a tab's root web view. Shared state is small: the
 * selected and last-content tab indexes, pendingTab while changeTab selects, hideUrlBar (set by
 * new intents and restore, read by finishView, the menu and downloads) and fabLastState, shared by
 * the bridge and the floating button's click.
 */
package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import me.leolin.shortcutbadger.ShortcutBadger
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.core.core_domain_linkslayer.usecases.LinksLayerShowedUseCase
import net.wellavik.core.core_domain_review.usecases.setappversion.SetAppVersion
import net.wellavik.core.core_domain_tracking.usecases.trackexperimentinfo.TrackExperimentInfoUseCase
import net.wellavik.core_navigation.navigation_structure.interfaces.NativeScreen
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.data.network.models.vendors.ProvidersCity
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.framework.network.HttpCallListener
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.commons.legacycode.data.utils.UserData
import net.wellavik.launcher.commons.legacycode.data.utils.UserMenuStore
import net.wellavik.launcher.commons.legacycode.data.utils.UserUtils
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatBotManager
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatConfig
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieData
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieManager
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.commons.utils.ConnectivityHelper
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.MainTabWithContent
import net.wellavik.launcher.data.entities.maintab.MenuTab
import net.wellavik.launcher.data.entities.maintab.NativeTab
import net.wellavik.launcher.data.entities.maintab.PageTab
import net.wellavik.launcher.data.entities.maintab.PlanningTab
import net.wellavik.launcher.data.entities.maintab.SectionMainTab
import net.wellavik.launcher.data.entities.maintab.TypedTab
import net.wellavik.launcher.data.entities.maintab.WebTab
import net.wellavik.launcher.data.entities.maintab.no_content.NoContent
import net.wellavik.launcher.data.entities.maintab.no_content.NoContentState
import net.wellavik.launcher.data.providers_rates.datasource.remote.ProvidersRatesRemoteDataSource
import net.wellavik.launcher.domain.managers.BranchManager
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.environment.providers.EnvironmentProvider
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.base.hierarchy.HierarchicalWebViewFragment
import net.wellavik.launcher.presentation.base.hierarchy.HierarchyScreen
import net.wellavik.launcher.presentation.base.mvvm.MenuStateHolder
import net.wellavik.launcher.presentation.community.creatediscussion.CreateDiscussionDialog
import net.wellavik.launcher.presentation.community.creatediscussion.model.DiscussionTypeSelector
import net.wellavik.launcher.presentation.core.NavigableScreen
import net.wellavik.launcher.presentation.core.PlannerNavigationHost
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.WebContentScreen
import net.wellavik.launcher.presentation.core.WebFragment
import net.wellavik.launcher.presentation.core.WebScreen
import net.wellavik.launcher.presentation.core.WebViewModelOwner
import net.wellavik.launcher.presentation.core.WebViewTab
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.customviews.tools.planning.views.PlanningFragment
import net.wellavik.launcher.presentation.homescreen.HomeScreen
import net.wellavik.launcher.presentation.homescreen.HomeScreenFragment
import net.wellavik.launcher.presentation.screens.chat.ChatSource
import net.wellavik.launcher.presentation.screens.chat.ChatState
import net.wellavik.launcher.presentation.screens.main.MainActivity
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.main.chat.ChatView
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.main.model.MainUiEvent
import net.wellavik.launcher.presentation.screens.main.model.MainViewState
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenu
import net.wellavik.launcher.presentation.screens.main.reviews.Reviews
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.filters.FiltersActivity
import net.wellavik.launcher.presentation.screens.providers.hub.ProvidersHubFragment
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorFilters
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsSearchState
import net.wellavik.launcher.presentation.screens.webview.BottomBarInterface
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.presentation.screens.webview.NavigableScreenWebView
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.launcher.presentation.vendors.filters.expanded.FiltersExpandedActivity
import net.wellavik.launcher.reviews.data.utils.ReviewsStorage
import net.wellavik.launcher.reviews.presentation.utils.ReviewsUtils
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.tracking.utils.AnalyticsUtils
import net.wellavik.launcher.utils.ActivityUtils
import net.wellavik.launcher.utils.ContactsManager
import net.wellavik.launcher.utils.DeepLinkManager
import net.wellavik.launcher.utils.DefaultLocationHelper
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.DownloadNotifier
import net.wellavik.launcher.utils.DownloadingState
import net.wellavik.launcher.utils.FileDownloader
import net.wellavik.launcher.utils.FileOpener
import net.wellavik.launcher.utils.FileUploadState
import net.wellavik.launcher.utils.LauncherUtils
import net.wellavik.launcher.utils.RateMyApp
import net.wellavik.launcher.utils.RedirectResolver
import net.wellavik.launcher.utils.UploadManager
import net.wellavik.launcher.utils.UrlClassifier
import net.wellavik.launcher.utils.UrlManager
import net.wellavik.launcher.utils.UrlNormalizer
import net.wellavik.launcher.utils.UrlUtils
import net.wellavik.launcher.views.adapters.MenuAdapter
import net.wellavik.libraries.android.extensions.ContextUtils
import net.wellavik.libraries.android.extensions.gone
import net.wellavik.libraries.android.extensions.openInBrowser
import net.wellavik.libraries.android.extensions.visibleIf
import net.wellavik.libraries.android.extensions.visibleOrGone
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.libraries.base.extensions.matchesRegex
import net.wellavik.libraries.httpclient.client.HttpCallSummary
import net.wellavik.libraries.lib_design_system.extension.newDesignSystemTab
import net.wellavik.libraries.lib_design_system.extension.setBadgeText
import net.wellavik.libraries.lib_design_system.extension.setTabIcon
import net.wellavik.libraries.lib_design_system.extension.showBadge
import net.wellavik.libraries.lib_events.interfaces.Events
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.libraries.lib_realtime.client.RealtimeClient
import net.wellavik.libraries.lib_session.usecases.addnewsession.AddNewSessionUseCase
import net.wellavik.libs.lib_oauth.managers.facebook.FacebookAuthError
import net.wellavik.libs.lib_oauth.managers.facebook.FacebookAuthManager
import net.wellavik.libs.lib_oauth.managers.google.GoogleAuthError
import net.wellavik.libs.lib_oauth.managers.google.GoogleAuthManager
import net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.gettrackexperimentinfodone.GetTrackExperimentInfoDoneUseCase
import net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.savetrackexperimentinfodone.SaveTrackExperimentInfoDoneUC
import net.wellavik.libs.lib_preferences.usecases.userinfo.auth.saveauth.SaveAuthUseCase
import net.wellavik.libs.lib_preferences.usecases.userinfo.backgroundphoto.savebackgroundphoto.SaveBackgroundPhotoUseCase
import net.wellavik.libs.lib_preferences.usecases.userinfo.weddingdate.saveweddingdate.SaveWeddingDateUseCase
import net.wellavik.libs.lib_pusher.PusherClient
import net.wellavik.libs.lib_pusher.exception.PusherSubscriptionException
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEvent
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventChat
import net.wellavik.libs.lib_pusher.model.PusherSubscriptionEventLead
import net.wellavik.libs.lib_pusher.model.RealtimePusherEvent
import net.wellavik.navigation_structure.interfaces.ModalNavigable
import net.wellavik.navigation_structure.interfaces.Navigable
import net.wellavik.navigation_structure.interfaces.NavigationEntry
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.navigation_structure.navigation.deepnavigationcontroller.DeepNavigationController
import net.wellavik.notifications.InAppNotification
import net.wellavik.notifications.NotificationSnackBar
import net.wellavik.launcher.views.dialogs.MessageDialog
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.environment.providers.Environment
import net.wellavik.launcher.presentation.core.navigation.NavigationExtras
import net.wellavik.launcher.presentation.core.navigation.NavigationState
import net.wellavik.launcher.presentation.screens.main.inbox.InboxManager
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment.Companion.withPage
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableManager
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableManagerImpl
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.features.inbox.presentation.fragments.inboxconversation.InboxConversationFragment
import net.wellavik.planner.features.inbox.presentation.fragments.inboxhome.InboxHomeFragment
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.lib.legacy.LegacyBridge
import net.wellavik.planner.libs.lib_consent.managers.ConsentManager
import net.wellavik.planner.multi.auth.activities.auth.model.AuthSession
import net.wellavik.planner.multi.checklist.presentation.fragments.checklist.ChecklistFragment
import net.wellavik.planner.multi.checklist.presentation.fragments.taskdetail.TaskDetailFragment
import net.wellavik.planner.multi.guestlist.presentation.fragments.home.GuestListFragment
import net.wellavik.planner.multi.guestlist.presentation.fragments.home.model.GuestListNavigator
import net.wellavik.planner.multi.onboarding.presentation.activities.home.model.AuthCookieProvider
import net.wellavik.planner.ui.extensions.dpToPx
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import timber.log.Timber

/**
 * View model of the main screen. It connects the tab bar, the navigation controller, the web view
 * screens, the more menu, chat, login flows, reviews and downloads; routes URLs from menus and new
 * intents; keeps badge and unread counts, notifications and Pusher events; opens the inbox and
 * guest list screens; and sends tab events to Firebase Analytics.
 *
 * Rx subscriptions are kept in compositeDisposable, the disposables manager's, and end when it is
 * cleared; the auth-gateway, connectivity and login streams are not added to it. Each Lazy
 * dependency is resolved on the first call to its getter.
 */
public class MainViewModel(
    private val setAppVersionUC: SetAppVersion,
    private val consentManager: ConsentManager,
    private val context: Context,
    private val view: MainScreen,
    private val reviews: Reviews,
    private val moreMenu: MoreMenu,
    private val userState: UserState,
    private val chat: ChatManager,
    private val loginDialog: LoginDialogManager,
    private val analyticsUtils: AnalyticsUtils,
    private val geolocationManager: GeolocationManager,
    private val branchManager: BranchManager,
    private val downloadHelper: DownloadHelper,
    private val contactsManager: ContactsManager,
    private val innerNavigationDispatcher: NavigationHelper,
    private val navigationHelper: NavigationHelper,
    private val navigationController: PlannerDeepNavigation,
    private val deepLinkTracker: DeepLinkTracker,
    private val deepLinkManager: DeepLinkManager,
    private val urlManager: UrlManager,
    private val urlUtils: UrlUtils,
    private val redirectResolver: RedirectResolver,
    private val uploadManager: UploadManager,
    private val fileUploader: FileUploadState,
    private val realtimeClient: RealtimeClient,
    private val trackExperimentUseCase: TrackExperimentInfoUseCase,
    val getExperimentInfoUseCase: GetTrackExperimentInfoDoneUseCase,
    private val saveTrackExperimentInfoDoneUC: SaveTrackExperimentInfoDoneUC,
    private val reviewsViewModel: ReviewsViewModel,
    private val pusherClient: PusherClient,
    private val sharedEvents: SharedEvents,
    private val addNewSessionUseCase: AddNewSessionUseCase,
    private val surveyManager: SurveyManager,
    private val eventsManager: Events
) : ViewModel(), MainView, RxDisposableManager, WebViewScreen, LegacyBridge,
    ConnectionAware, HttpCallListener, BottomBarInterface, KoinComponent, UserState.Listener, ChatManager.Listener {
    private var hasPendingLoad = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var isPageReady = false
    // Empty-state marker. showEmptyTab sets it and resetUi clears it. Under old navigation,
    // onTabSelected only clears it instead of opening a tab while it is CONTENT, and
    // onMainTabClicked takes its menu-loading path whenever it is not null, NONE included.
    var noContent: NoContentState? = null
        private set
    // One flag under several names: isProgrammaticTabChange reads it, while setBackEnabled and
    // setInteractive write it. With the providers-rates flag on, the last init block seeds it from
    // the rates source's isActive().
    private var active: Boolean = false
    private var isRefreshing = false
    override lateinit var downloadResultListener: DownloadHelper.DownloadResultListener

    // Written by startDownload and downloadToDefaultLocation. refreshUserState reads it inside its
    // success callback, so that callback throws UninitializedPropertyAccessException unless one of
    // those two ran first.
    private lateinit var downloadType: String

    // Tab position last passed to onTabSelected, or restored from the saved bundle;
    // getSelectedTabIndex returns it and onSaveInstanceState stores it.
    private var currentTabIndex = 0
    // Index of the last tab opened with content. onMainTabClicked sets it first through
    // setLastTabWithContentIndex, and getNavigationIndex returns it, so showTab and refreshTab act
    // on this index. Restore selects this tab in the bar.
    var lastContentTabIndex = 0

    // getCurrentTabIndex returns this value, not currentTabIndex or the controller's current tab.
    var chatTabIndex = 0
    // Only setConnectionChangesDisposable writes it, from the connectivity observer's onSubscribe.
    // disposeConnectionChanges works on the separate disposableConnectionChanges field.
    private var connectionChangesDisposable: Disposable? = null
    private var isPusherConnected = false
    private var pendingUrl: Pair<String, Boolean>? = null
    private var isTabChangeLocked = false

    // Created on the first getViewState call. observeConsentJavascript posts ConsentUpdated and
    // the connectivity observer posts ConnectionRecovered; both use setValue on the main thread.
    private val viewState: Lazy<MutableLiveData<ViewState>> = lazy { MutableLiveData<ViewState>() }
    // onAuthJsGatewayResponse pushes into it and observeAuthData reads it. As a PublishSubject it
    // drops values sent before a subscriber exists; the first init block subscribes during
    // construction.
    private val authGatewaySubject: Lazy<PublishSubject<Pair<Boolean, AuthJsGatewayData?>>> =
        lazy { PublishSubject.create<Pair<Boolean, AuthJsGatewayData?>>() }

    // Kotlin runs property initializers and init blocks in text order, so this block runs before
    // chatBotManager, disposables and every field declared below. Whatever it calls synchronously
    // may only rely on fields declared above it; compositeDisposable, for one, is not usable yet.
    init {
        setupObservers()
        setupSubscriptions()
    }

    private val chatBotManager: Lazy<ChatBotManager> = inject<ChatBotManager>()
    private val linksLayerShowedUseCase: Lazy<LinksLayerShowedUseCase> = inject<LinksLayerShowedUseCase>()
    private val saveAuthUseCase: Lazy<SaveAuthUseCase> = inject<SaveAuthUseCase>()
    private val saveWeddingDateUseCase: Lazy<SaveWeddingDateUseCase> = inject<SaveWeddingDateUseCase>()
    private val saveBackgroundPhotoUseCase: Lazy<SaveBackgroundPhotoUseCase> = inject<SaveBackgroundPhotoUseCase>()
    private val launcherUtils: Lazy<LauncherUtils> = inject<LauncherUtils>()
    private val mainViewModelHelper: Lazy<MainViewModelHelper> = inject<MainViewModelHelper>()
    // The activity is read when the lazy first resolves, not at construction, so
    // getFacebookAuthManager needs view.getActivityHost() to return a live activity at that
    // moment. googleAuthManager below works the same way.
    private val facebookAuthManager: Lazy<FacebookAuthManager> =
        inject<FacebookAuthManager> { parametersOf(view.getActivityHost()) }
    private val googleAuthManager: Lazy<GoogleAuthManager> =
        inject<GoogleAuthManager> { parametersOf(view.getActivityHost()) }
    // Read once from MainTabsUseCase and cached for the view model's life. bindTabLayout adds one
    // bar tab per entry in list order, so an index into this list is also a tab-bar position.
    private val lazyMainTabs: Lazy<List<MainTab>> = lazy { MainTabsUseCase.getMainTabs() }

    // Position of the first tab of each kind, or null when there is none
    private val lazyMenuTabIndex: Lazy<Int?> =
        lazy { mainTabs.indexOfFirst { it is MenuTab }.takeIf { it != -1 } }
    // Both lazies are cached on first access. With tabs Web, Native, Menu this holds 1 and
    // lazyMenuTabIndex holds 2. Later changes to mainTabs are not reflected.
    private val lazyNativeTabIndex: Lazy<Int?> =
        lazy { mainTabs.indexOfFirst { it is NativeTab }.takeIf { it != -1 } }
    // Built against the activity on first use. showImportProgress configures and shows it, and
    // both postContactsImport and onContactsImportError hide it.
    private val progressDialog: Lazy<ProgressDialog> = lazy { ProgressDialog(view.getActivityHost()) }
    private val reviewsStorage: Lazy<ReviewsStorage> = inject<ReviewsStorage>()

    // Pusher subscription attempts so far, starting at 1. PusherSubscriptionObserver.onError
    // retries while it is at most 3: the values 1, 2 and 3 retry and 4 stops, so at most three
    // retries. Nothing here resets it, so the limit counts across all channels.
    private var retryCount: Int = 1

    // Registers this view model as a listener with userState and chat, so their callbacks can
    // arrive from construction on.
    init {
        userState.addListener(this)
        chat.addListener(this)
    }

    // Starts true. initialize clears it through setResetDone, and onResume's timer sets it back to
    // true after two seconds through setLoadingFinished(false).
    private var isBusy = true

    override val isLoggedIn: Boolean
        get() = userState.isLoggedIn()

    // The inbox reports its panel state here. While the panel is open (true), both FAB views are
    // gone; when it closes, they show only if chat is enabled. The loading view is hidden in both
    // cases.
    private fun onInboxPanelStateChanged(state: Boolean) {
        val shouldShowFabs = !state && chat.isEnabled()
        view.getFab().visibleOrGone(shouldShowFabs)
        view.getFabLabel().visibleOrGone(shouldShowFabs)
        view.getLoadingView().gone()
    }

    // Reuse needs both a current InboxHomeFragment and a non-null position. A null position with
    // an inbox already current still navigates to a new inbox.
    override fun showFragmentBadge(tabPosition: Int?) {
        val inboxFragment = navigationController.currentFragment() as? InboxHomeFragment
        if (tabPosition != null && inboxFragment != null) {
            // The inbox on screen shows the tab; the other tabs go back to their roots.
            inboxFragment.selectTab(tabPosition)
            navigationController.reset()
        } else {
            // A new inbox opens on tabPosition's tab (its first tab when there is none).
            val fragment = InboxHomeFragment.newInstance(
                UserData.getInstance().userId,
                tabPosition,
                ::onInboxPanelStateChanged,
                { relayLink(it) },
                ::relayInboxCount
            )
            navigationController.navigate(fragment, tag = "inboxHomeFragment")
        }
    }

    // In handleLeadEvent, folderTag is the event's ownerId, so the count is left alone while the
    // current URL contains that id. notifyChanged runs even when getUserMenu returned null.
    fun updateNumMessages(messages: Int, folderTag: String) {
        val folderNotIn = !isSameSection(view.getCurrentUrl(), folderTag)
        if (folderNotIn) {
            val userMenuHelper = moreMenu.getUserMenuHelper()
            val userMenu = userMenuHelper.getUserMenu()
            if (userMenu != null) {
                userMenu.setNumMessages(messages)
            }
            userMenuHelper.notifyChanged()
        }
    }

    // Nothing happens while the activity is finishing. A position outside mainTabs throws
    // IndexOutOfBoundsException, and a tab of none of the three kinds matches no branch and is
    // ignored.
    fun openTab(position: Int) {
        if (!view.getActivityHost().isFinishing) {
            when (val tab: MainTab = mainTabs[position]) {
                is WebTab -> openWebTab(tab, position)
                is NativeTab -> openNativeTab(tab)
                is MenuTab -> openMenuTab()
            }
        }
    }

    override val guestListFragment: Fragment
        get() {
            // Each read of the property builds and navigates to a new GuestListFragment, so
            // reading it has a side effect. The last argument is true unless new navigation is on
            // and a native tab exists.
            val fragment = GuestListFragment.newInstance(
                UserData.getInstance().userId,
                null,
                this,
                { relayLink(it) },
                if (FeatureFlags.isNewNavigationEnabled()) nativeTabIndex == null else true
            )
            navigationController.navigate(fragment, tag = "guestListFragment")
            return fragment
        }

    // region Fields
    var fabVisible: Boolean = false

    // Set true by setProgressVisible(true), handleNewIntentUrl and onRestoreInstanceState, and set
    // false in onMainTabClicked's empty-state path. While it is true, finishView reloads nothing,
    // refreshMainMenu and onMainTabClicked do not open the menu, isOffline returns true and
    // deliverFileCallback opens no file.
    private var hideUrlBar: Boolean = false

    // disposeConnectionChanges disposes this lateinit field, so it must be assigned before that
    // call or the call throws UninitializedPropertyAccessException.
    lateinit var disposableConnectionChanges: Disposable

    // Last (icon data, visible) pair recorded by postJsResult. updateFab compares against it to
    // skip repeated requests, and onFloatingButtonClick opens its first part as a link when that
    // is not empty.
    var fabLastState: Pair<String, Boolean>? = null
    // endregion

    override fun openInboxConversation(index: Int) {
        // Each callback returns control here. Back pops the conversation and refreshes the tab. A
        // selected chat tab's index goes to setTabPosition, which shows it on tab 0's badge. An
        // open panel, or a chat view that says not to show tabs, hides the tab bar and bottom
        // navigation and hides the floating view.
        val inboxConversationFragment = InboxConversationFragment.newInstance(
            chatTabIndex = index,
            onBackClick = {
                navigationController.goBack()
                relayRefresh()
            },
            onMessageSent = {
                relayRefresh()
            },
            onTabSelected = {
                setTabPosition(it)
                relayRefresh()
            },
            onLinkClicked = { url ->
                view.openExternalActivity(url)
            },

            onPanelVisibilityChanged = {
                val showTabs = getChatView().shouldShowTabs()
                view.getTabBar().visibleIf(!it && showTabs)
                view.getBottomNavigation().visibleIf(!it && showTabs)
                view.findFloatingView(null).gone()
            }
        )

        // Added with addScreen and a deep-navigation tag, while the inbox home above goes through
        // navigate.
        navigationController.addScreen(
            inboxConversationFragment,
            deepNavigationTag = "inboxConversationFragment"
        )
    }

    /**
     * Downloads the file at the given URL and relays the result.
     *
     * @param downloadURL the URL from which the file will be downloaded
     * @param type        The String that contains the download type
     */
    override fun startDownload(downloadURL: String?, type: String) {
        // Set current state of the download dialog.
        downloadListener = DownloadingState()
        // downloadListener is replaced before the download starts, and the success lambda reads
        // the field only when the file arrives. A later startDownload or downloadToDefaultLocation
        // in between therefore decides which listener gets this file; deliverFileCallback opens it
        // only for a FileOpener.
        downloadType = type
        val disposable = downloadHelper.downloadItem(downloadURL)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file: File ->
                deliverFileCallback(file, downloadListener)
            }, { error: Throwable -> relayPushError(error) })
        // Errors go through relayPushError to handlePermissionError, which asks for storage
        // permission (code 5) or shows a generic toast.
        disposable.addTo(compositeDisposable)
    }


    // Not a pure check: the first tab that matches the URL also selects itself and loads the URL
    // inside handleTabUrl before true comes back. Tabs are tried in list order, so an earlier
    // matching tab wins.
    override fun isInternalUrl(url: URL): Boolean {
        val screens: List<NavigationScreen> = navigationController.getScreens()

        for (mainTab in mainTabs) {
            if (handleTabUrl(mainTab, screens, url)) {
                return true
            }
        }
        return false
    }

    fun getFilterSource(): String? {
        // isFromFilters() is a nullable Boolean and the when covers all three states, so it needs
        // no else. Both filter-screen launches pass this value.
        return when (VendorFilters.isFromFilters()) {
            null -> null
            true -> "1"
            false -> "0"
        }
    }

    override fun setProgressVisible(visible: Boolean) {
        // Showing progress writes hideUrlBar, so it has the same effect on finishView, the menu
        // and isOffline as a new intent does.
        hideUrlBar = visible
    }

    fun isDeepScreen(screen: Navigable?): Boolean {
        // A null screen gives false, since `is` is false for null. Many callers run it before
        // casting to Screen.
        return (screen is Screen)
    }


    /**
     * Decides whether the Floating Action Button (FAB) has to be updated.
     *
     * The update is skipped when the icon and the visibility are the same as in the last state
     * of the FAB.
     *
     * @param jsInterfaceManager [JsInterfaceManager] received from the webview
     * @param show               To quick-show or quick-hide the FAB widget
     * @return A boolean telling if the FAB should be updated
     */
    fun updateFab(jsInterfaceManager: JsInterfaceManager?, show: Boolean): Boolean {
        // Example: with fabLastState ("icon.png", true), the same icon with show=true returns
        // false and show=false returns true. A null icon always returns true, even when the stored
        // icon is also null.
        var updateFabNeeded = true
        val newFabIcon = jsInterfaceManager?.getStringImageUrl()
        fabLastState?.let {
            if (newFabIcon != null && newFabIcon == it.first && show == it.second) {
                updateFabNeeded = false
                Timber.tag("LauncherUsersAndroid")
                    .d("Don't update FAB --> Last visibility for FAB ${newFabIcon} is the same (Show: $show).")
            } else {
                Timber.tag("LauncherUsersAndroid").d("Update FAB --> fabLastState: ${it.first}, ${it.second}, icon: $newFabIcon, show: $show")
            }
        } ?: run {
            Timber.tag("LauncherUsersAndroid").d("Update FAB --> fabLastState is null. icon: $newFabIcon and show: $show")
        }
        return updateFabNeeded
    }

    override fun setTabState(showTasks: Boolean, countTasksLabel: String?, tabPosition: Int) {
        // displayTasks is true only when showTasks is set and the label is not empty. logout calls
        // this with (false, "", 0), which clears tab 0's badge text and passes 0 to
        // setTabPosition.
        menuState.displayTasks.value = showTasks && !TextUtils.isEmpty(countTasksLabel)
        val taskTab = view.getTabBar().getTabAt(0)
        if (showTasks) {
            if (taskTab != null) taskTab.setBadgeText(countTasksLabel)
            // setTabPosition shows its argument on tab 0's badge. With showTasks it runs only when
            // a planning tab is present; without it, 0 is passed.
            if (MainTabsUseCase.planningTabPresent) setTabPosition(tabPosition)
        } else {
            if (taskTab != null) taskTab.setBadgeText(null)
            setTabPosition(0)
        }
    }

    override fun isFabVisible(): Boolean {
        return fabVisible
    }

    // Returns chatTabIndex, not currentTabIndex or the controller's current tab.
    override fun getCurrentTabIndex(): Int {
        return chatTabIndex
    }

    override fun disposeConnectionChanges() {
        disposableConnectionChanges.dispose()
    }

    fun setVisibleToUser(isVisibleToUser: Boolean) {
        // Pauses or resumes the WebView of every WebContentScreen the controller holds, not only
        // the shown one. onPause passes false and onResume passes true.
        for (screen in navigationController.getScreens()) {
            if (screen is WebContentScreen) {
                // Stop or start webView action
                if (screen.webView != null) {
                    if (isVisibleToUser) {
                        screen.webView?.onResume()
                    } else {
                        screen.webView?.onPause()
                    }
                }
            }
        }
    }

    override fun createWebViewFragment(url: String?, tabIndex: Int, showProgressOnLoad: Boolean, useInternalUrl: Boolean) {
        // A null or empty url does nothing. Otherwise the root of tabIndex is replaced; tab 0 gets
        // the home icon and every other index the search icon. handleTabUrl passes two arguments,
        // so the others take the defaults declared on the overridden interface method.
        if (!url.isNullOrEmpty()) {
            val webViewFragment = WebViewFragment.newInstance(
                url,
                0,
                if (tabIndex != 0) R.drawable.prism_ic_tab_search else R.drawable.prism_ic_tab_home,
                view.getActivityHost().resources.displayMetrics.heightPixels,
                view.getActivityHost().resources.displayMetrics.density,
                tabIndex,
                showProgressOnLoad,
                useInternalUrl,
                this@MainViewModel
            )

            view.refreshMenu()

            navigationController.replaceScreen(
                webViewFragment,
                tabIndex,
                "webViewFragmentCreatedInNativePart"
            )
        }
    }

    fun hasWebViewScreen(): Boolean {
        return hasWebView(getNavigator())
    }

    fun hasWebView(screen: NavigationScreen?): Boolean {
        // True only when the screen is a Screen whose web view model is set.
        if (!isDeepScreen(screen)) {
            return false
        }
        return (screen as? Screen)?.webViewModel != null
    }

    fun handleTabUrl(mainTab: MainTab, screens: List<NavigationScreen>, url: URL): Boolean {
        // Returns false with no side effects when the tab does not match the URI; after a match it
        // always acts and returns true. currentPos is the controller tab to act on: 0 for a tab
        // that is not a SectionMainTab, otherwise its custom position, or its default one when
        // custom positions are off.
        val uri = Uri.parse(url.toString())
        if (!mainTab.matches(uri)) return false

        var currentPos = 0
        if (mainTab is SectionMainTab) {
            currentPos = mainTab.customPosition
            if (!FeatureFlags.isCustomTabPositionEnabled()) {
                currentPos = mainTab.defaultPosition
            }
            if (!TextUtils.isEmpty(deepLinkTracker.pendingDeepLink())) {
                deepLinkTracker.trackTabOpened(currentPos)
            }
        }

        // tabPosition is the index in mainTabs, so it can differ from currentPos. For example, a
        // SectionMainTab at list index 1 with customPosition 3 selects bar tab 1 but loads into
        // controller tab 3.
        val tabPosition = mainTabs.indexOf(mainTab)

        // The tab layout is touched only when tabPosition differs from the shown tab.
        if (getShownTabIndex() != tabPosition) view.getTabBar()
            .selectTab(view.getTabBar()
                .getTabAt(tabPosition)
            )

        // The branch follows the list index: index 0 and index 1 each have their own path, and any
        // other index only loads into an existing web view.
        when (tabPosition) {
            0 -> {
                navigationController.setCurrentTab(currentPos)
                // With the home web-view flag on, a path matching pattern_home_hide_actionbar
                // leaves the tab's root as it is. Any other path replaces the root of tab 0 with a
                // new WebViewFragment.
                if (FeatureFlags.isHomeWebViewFragmentEnabled()) {
                    val isHomePath = url.path.toString().matchesRegex(
                        context.getString(R.string.pattern_home_hide_actionbar)
                    )
                    if (!isHomePath) {
                        createWebViewFragment(url.toString(), 0)
                    }
                } else {
                    // screens is indexed by currentPos, so a currentPos outside the controller's
                    // screen list throws IndexOutOfBoundsException.
                    if (hasWebView(screens[currentPos])) (screens[currentPos] as Screen).webViewModel?.loadUrl(url.toString())
                }
                view.refreshCurrentTab()
            }

            1 -> {
                navigationController.setCurrentTab(currentPos)
                // Tab 1 first pops to its root. With native search on, NavigationHelper opens the
                // URL and gets selectedTab; otherwise the root's web view model loads it.
                navigationController.popToRoot()
                if (FeatureFlags.isNativeSearchTabEnabled()) navigationHelper.openTabUrl(
                    url,
                    currentPos,
                    mainTab,
                    selectedTab
                ) else if (hasWebView(screens[currentPos])) (screens[currentPos] as Screen).webViewModel?.loadUrl(
                    url.toString()
                )
                view.refreshCurrentTab()
            }

            else -> {
                // Nothing loads unless the current screen is a WebContentScreen with a web view
                // model. The URL then goes to screens[currentPos]'s web view model when that entry
                // is a Screen.
                val screen = getNavigator() as? WebContentScreen
                if (screen != null && screen.webViewModel != null) {
                    (screens[currentPos] as? Screen)?.webViewModel?.loadUrl(url.toString())
                    view.refreshCurrentTab()
                }
            }
        }
        return true
    }

    override fun updateCurrentUrl(nextURL: URL, isLoggedIn: Boolean) {
        // Experiment tracking runs only for a logged-in user, only with the flag on, and only for
        // chat or reviews paths.
        if (FeatureFlags.isExperimentTrackingEnabled() && isLoggedIn) {
            val isChatPath = NavigationPaths.isChatPath(nextURL)
            if (isChatPath || NavigationPaths.isReviewsPath(nextURL)) {
                //TRACKING EXPERIMENT INBOX
                val experimentName = "native_inbox_v2"
                val featureIsEnabled = FeatureFlags.isNativeInboxEnabled()
                // The stored value records which treatment was tracked last. Tracking is sent when
                // the lookup fails, or when the stored Boolean differs from the current flag. A
                // successful lookup holding null sends nothing. For example, stored false with the
                // flag now on sends "enabled".
                val experimentResultInfo: Result<Boolean?, CustomError> =
                    getExperimentInfoUseCase.execute(experimentName, UserUtils.user.userId)
                var shouldSaveSharedPref = false
                if (experimentResultInfo is Success<*>) {
                    val value = experimentResultInfo.value as Boolean?
                    if (value != null) {
                        shouldSaveSharedPref = (featureIsEnabled != value)
                    }
                }
                if (experimentResultInfo is Failure<*> || shouldSaveSharedPref) {
                    val experimentTreatment =
                        if (featureIsEnabled) "enabled" else "disabled"
                    // Runs and is observed on the io scheduler. A successful call stores the
                    // current flag value, so later calls with the same flag value send nothing.
                    val disposable = trackExperimentUseCase.execute(
                        experimentName,
                        experimentTreatment,
                        "android"
                    )
                        .map { result -> result }
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe { result ->
                            if (result is Failure<*>) {
                                Timber.d("Error tracking $experimentName experiment")
                            } else if (result is Success<*>) {
                                Timber.d("$experimentName experiment tracked successfully")
                                //SAVE IN PREFERENCES is done
                                saveTrackExperimentInfoDoneUC
                                    .execute(experimentName, UserUtils.user.userId, featureIsEnabled)
                            }
                        }
                    disposable.addTo(compositeDisposable)
                }
                //END TRACKING EXPERIMENT INBOX
            }
        }
    }

    override fun startContactsImport() {
        // The import starts with no copy action and no cancel label.
        importContacts(null, null)
    }

    override fun clearBadge() {
        // Sets the panel and header offset to 56 dp in pixels, the same upper bound
        // onScrollChanged clamps to. For example, density 3.0 gives 168.
        val screenDensity = view.getActivityHost().resources.displayMetrics.density
        val transition = screenDensity * 56.0f
        setSlideOffset(transition)
        applyHeaderTranslation(transition)
    }

    override fun showMessage(message: String?) {
        // A survey that is due takes priority, and the message is then ignored. Otherwise the
        // reviews view shows only when the message is a URL for which handleUrl is true: the first
        // tab's root is shown and the path matches the hide-action-bar pattern.
        val surveyManager = surveyManager.takeIf { it.shouldShowSurvey() }
        when {
            surveyManager != null -> {
                surveyManager.showSurvey()
                reviewsViewModel.onSurveyShown()
                ReviewsUtils.setReviewsShown(true)
            }
            !message.isNullOrEmpty() && handleUrl(message) -> getReviewsView().show()
        }
    }

    fun createHomeScreen(): HomeScreen {
        // Each call makes a new HomeScreen. initWebView and onMainTabSelectedIndex both build
        // their roots here.
        return HomeScreen.newInstance(getChatView()).joinedToMainScreen()
    }

    // A tab's own page routes its links and bridge calls to the main screen, as pushed web screens do
    private fun <T : WebViewFragment> T.joinedToMainScreen(): T = apply {
        listener = this@MainViewModel
        onLinkClicked = { relayLink(it) }
    }

    fun createProvidersHub(): ProvidersHubFragment {
        // The lambda runs when the hub asks for a login. Cancelling reloads the hub's content. A
        // successful login posts to the main looper, marks the user logged in, reloads the hub and
        // dismisses the dialog.
        return ProvidersHubFragment.newInstance(getChatView()) { providersHubFragment: ProvidersHubFragment ->
            val onLoginCancelled = DialogInterface.OnCancelListener { providersHubFragment.reloadContent() }
            loginDialog.show({
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    userStateView.updateLoginState("true", true)
                    providersHubFragment.reloadContent()
                    loginDialog.dismiss()
                }
            }, null, onLoginCancelled, false)
        }
    }

    override fun openLogin() {
        // Runs on the UI thread. Only a current Screen with a web view model opens its login;
        // otherwise nothing happens. onGUIDReceived calls this after storing the GUID.
        view.getActivityHost().runOnUiThread {
            if (isDeepScreen(getNavigator())) {
                val screen = getNavigator() as? Screen
                if (screen?.webViewModel != null) (getNavigator() as? Screen)?.webViewModel?.openLogin()
            }
        }
    }


    fun initDeviceInfo() {
        // Stores the push token (null when none is saved), the device's ANDROID_ID and the WebView
        // user agent in UserUtils, then syncs cookies.
        val preferences: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(view.getActivityHost())
        val token = preferences?.getString(
            "sharedPreferencesToken",
            null
        )

        UserUtils.setDeviceId(
            Settings.Secure.getString(
                view.getActivityHost().contentResolver,
                Settings.Secure.ANDROID_ID
            )
        )
        UserUtils.setToken(token)

        // Read the user agent from a temporary WebView
        val tempWebView = WebView(view.getActivityHost())
        // A WebView has to be created on the main thread. This one only supplies its default user
        // agent and is destroyed right after.
        val userAgent: String? = tempWebView.settings.userAgentString
        if (userAgent != null) {
            UserUtils.setUserAgent(userAgent)
        }
        tempWebView.destroy()
        syncCookies()
    }

    // While changeTab is selecting a tab, pendingTab holds the target, and it wins over the
    // controller's selected tab. Code reached from the tab listener during changeTab therefore
    // sees the target tab. takeIf on this yields this view model or null.
    override fun getShownTabIndex(): Int =
        takeIf { hasPendingTab() }?.pendingTabIndex() ?: navigationController.getSelectedTabIndex()

    // Last scroll position given to onScrollChanged. The next call subtracts it to get the step.
    private var headerOffset = 0f
    private lateinit var noContentState: NoContent
    // Passed to NavigationHelper and NavigationState as the selected tab. onAuthResult compares it
    // with 0.
    private var selectedTab = 0
    private var headerVisible = false

    override fun showCreateDiscussionDialog(json: String?) {
        // The JSON holds a title and the discussion types. A chosen type loads its URL in the
        // current NavigableScreen on the main looper and tracks its screen name when there is one.
        // Closing without creating a discussion sends a visible-FAB result through postJsResult
        // after 500 ms.
        val (title, types) = Gson().fromJson(json, DiscussionTypeSelector::class.java)
        val discussionDialog = CreateDiscussionDialog(
            context,
            title,
            { dialog, url, screenName ->
                Handler(context.mainLooper).post {
                    getNavigableScreen()?.loadUrl(url)
                }
                if (screenName != null) {
                    trackingHelper.trackScreen(screenName)
                }
                dialog.dismiss()
            },
            { dialog ->
                // Closed without creating a discussion
                if (!dialog.isDiscussionCreated()) {
                    postJsResult(true, 500, jsInterfaceManager)
                }
            }
        )
        discussionDialog.setDiscussionTypes(types)
        discussionDialog.show()
    }

    override fun onAuthJsGatewayResponse(success: Boolean, data: AuthJsGatewayData?) {
        // The web bridge calls this. observeAuthData throttles the pairs to one per second before
        // posting them to the menu state.
        getAuthGatewaySubject().onNext(Pair(success, data))
    }

    fun decreaseBadgeCount(count: Int) {
        // Subtracts from tab 0's badge number, or from 0 when there is no badge, and passes the
        // result to setBadgeCount, which only stores it. For example, badge 5 minus 2 stores 3; a
        // negative result is stored as it is.
        val badgeCount = view.getTabBar().getTabAt(0)?.badge?.number ?: 0
        setBadgeCount(badgeCount - count)
    }

    fun isCurrentTabSelected(): Boolean {
        // True only when the first content tab's index is the bar's selected position; false when
        // there is no content tab.
        return getInitialTabPosition()?.let {
            getInitialTabPosition() == view.getTabBar().selectedTabPosition
        } ?: false
    }

    override fun getNavigableScreen(): NavigableScreen? {
        return getNavigator() as? NavigableScreen
    }

    override fun showContactImporterDialog() {
        // Nothing shows while the activity is finishing. The negative button opens the guest edit
        // page in the current screen's web view, and the positive one starts the contact import.
        if (!view.getActivityHost().isFinishing) {
            view.getActivityHost().runOnUiThread {
                val builder = AlertDialog.Builder(view.getActivityHost())
                builder.setNegativeButton(R.string.alert_button_contact_add) { _, _ ->
                    getNavigableScreen()?.let { screen ->
                        loadUrlInWebView(screen.webView, EnvironmentUrls.webBaseUrl + "/tools/GuestsEdit")
                    }
                }
                builder.setPositiveButton(R.string.alert_button_contact_import) { _, _ ->
                    importContacts(null, null)
                }
                builder.setMessage(R.string.alert_message_importer)
                builder.setTitle(R.string.alert_title_importer)
                builder.show()
            }
        }
    }

    override fun showTabBadge(category: String?, action: String?) {
        // A null or empty category shows nothing, and the badge is always shown with a count of 1.
        if (!TextUtils.isEmpty(category)) {
            // For multilead, the badge is only shown when the multilead flag is enabled
            if (TextUtils.equals(action, "multilead")) {
                if (FeatureFlags.isMultileadEnabled()) {
                    view.showBadge(category, 1)
                }
            } else {
                view.showBadge(category, 1)
            }
        }
    }

    fun temporarilyDisableTabs() {
        // Disables the tab bar and the progress container for 750 ms. The TimerTask runs on the
        // Timer's own thread, so re-enabling goes through runOnUiThread. dismissDialog calls this
        // alongside a 750 ms chat hide animation.
        setTabBarEnabled(false)
        view.progressContainer.isClickable = false
        val timer = Timer()
        timer.schedule(object : TimerTask() {

            override fun run() {
                view.getActivityHost().runOnUiThread {
                    setTabBarEnabled(true)
                    view.progressContainer.isClickable = true
                }
            }

        }, 750)
    }

    fun isProgrammaticTabChange(): Boolean {
        // Returns active. With tabs navigation on, bindTabLayout's listener skips onTabSelected
        // while it is true and then clears it through setBackEnabled(false).
        return active
    }

    override fun showToast(channel: String?) {
        // Listens on the channel with subscribeOn io. Events reach PusherSubscriptionObserver on
        // the main thread, and the subscription lives in compositeDisposable.
        pusherClient.listen(channel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(PusherSubscriptionObserver())
            .addTo(compositeDisposable)
    }

    fun syncCookies() {
        // Copies the onboarding auth cookie, if there is one, into CookieStore. The session state
        // is then set from whether a session cookie now exists for the cookie domain, passed as
        // the string "true" or "false".
        val cookie = AuthCookieProvider.getCookie()
        if (cookie != null) {
            val cookieData = CookieData(
                cookie.phpSessionId,
                cookie.uc,
                cookie.userId,
                cookie.userType
            )
            CookieStore.saveCookies(EnvironmentUrls.webBaseUrl, EnvironmentUrls.getCookieDomain(), cookieData)
        }

        if (CookieStore.hasSessionCookie(EnvironmentUrls.getCookieDomain())) {
            userStateView.updateSessionState("true", false)
        } else {
            userStateView.updateSessionState("false", false)
        }

    }

    fun setTabBarEnabled(enable: Boolean) {
        view.getTabBar().isEnabled = enable

    }

    fun hasAuthSolicitation(currentUrl: String?, solicitationId: String?): Boolean {
        // True when the URL contains "authsolic=" followed by the id, so with id 42 a URL holding
        // authsolic=42 matches. A null URL gives false. The three badge updaters skip their update
        // when this is true.
        return currentUrl?.contains("authsolic=$solicitationId") ?: false
    }

    override fun searchProviders(
        query: Map<String, Any>,
        parentId: String?,
        city: Provider.City?
    ) {
        // The filters screen wins when both flags are on, and with neither flag nothing opens. The
        // query's id_grupo and id_sector values must be Strings or null, or the casts throw
        // ClassCastException.
        if (FeatureFlags.isFiltersEnabled())
            FiltersActivity
                .start(
                    view.getActivityHost(),
                    query["id_grupo"] as String?,
                    query["id_sector"] as String?,
                    parentId,
                    false,
                )
        else if (FeatureFlags.isFiltersExpandedEnabled())
            FiltersExpandedActivity
                .start(
                    view.getActivityHost(),
                    query,
                    getFilterSource(),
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
        // Order: cookies first, then user state, then the task badge and tab state, then
        // navigation, whose root web screen reloads last. handleHttpCallSummary calls this for an
        // invalid session cookie.
        CookieStore.clearCookies(EnvironmentUrls.webBaseUrl, EnvironmentUrls.getCookieDomain())
        userStateView.reset()
        setTabState(false, "", 0)
        resetNavigation()
    }

    override fun showReviewsPrompt() {
        // A present remote value must parse as an integer, or parseInt throws
        // NumberFormatException. Without a value, lastTab is 0.
        val lastTab = if (RemoteConfigManager.hasReviewsPromptTab())
            Integer.parseInt(RemoteConfigManager.getReviewsPromptTab()) else 0
        if (!FeatureFlags.isReviewsPromptDisabled()) {
            getReviewsView().showReviewsPrompt(getReviewsStorage(), lastTab)
        }
    }

    override fun setMenuEnabled(enabled: Boolean) {
        // The flag is saved as the auth state. Disabling also stores 0 as the date and an empty
        // string as the background photo.
        getSaveAuthUseCase().execute(enabled)

        if (!enabled) {
            getSaveWeddingDateUseCase().execute(0L)
            getSaveBackgroundPhotoUseCase().execute("")
        }
    }

    fun applyHeaderTranslation(offset: Float) {
        // One offset drives the content translation, the toolbar elevation and the panel. The
        // current web view model hears it only while it is active.
        view.contentContainer.translationY = offset
        // Apply elevation under Toolbar
        view.setToolbarElevation(offset)
        view.setPanelOffset(offset)
        if (hasWebViewScreen()) {
            val host = getNavigator() as? WebViewModelOwner
            host?.webViewModel?.let {
                if (it.isActive) it.onHeaderOffset(offset)
            }
        }
    }

    override fun refreshUserState() {
        // Hands the downloaded file to onDownloadCompleted with downloadType and downloadListener.
        // Both are lateinit and set only by the two download starters, so one of those must run
        // before this callback fires. onTermsResult(false) calls this.
        downloadHelper.download()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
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

    fun handleDeviceToken() {
        val activity = view.getActivityHost()
        // The stored token is sent only when ConnectivityHelper allows it and the token is neither
        // null nor empty.
        if (ConnectivityHelper.canHandleToken(activity)) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val token = sharedPreferences.getString("sharedPreferencesToken", null)

            if (token != null && token.isNotEmpty()) {
                Timber.tag("DEVICE_TOKEN").d("Calling handleToken from MainActivity")
                ConnectivityHelper.handleToken(activity, token)
            }
        }
    }

    override fun onGallerySelected(context: Context) {
        // Without the storage permission, no gallery opens. The request result arrives in the
        // activity with request code 3.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // permitted
            view.openGallery()
        } else {
            // ask for permissions
            ActivityCompat.requestPermissions(
                view.getActivityHost(),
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
        // A null id does nothing. The completion callback is empty.
        plannerId?.let {
            chat.startChat(context, plannerId, ChatSource.MAIN, getChatView()) { }
        }
    }

    /**
     * Initialize the permission activity date
     */
    fun initPermissionDate() {
        // Get shared preferences
        val sharedPrefs: SharedPreferences? =
            PreferenceManager.getDefaultSharedPreferences(view.getActivityHost())

        // Check if the permission activity date is saved in shared preferences
        if (sharedPrefs?.contains("permissionActivityDateAppearance") == false) {
            // -1 is written only when the key is absent, so an existing value is kept. A null
            // preferences object makes the comparison with false fail, so nothing is written.
            sharedPrefs.edit().putLong("permissionActivityDateAppearance", -1).apply()
        }
    }

    override fun selectTab(position: Int) {
        // Only posts the position to the shared menu state; the tab bar itself is not touched
        // here.
        menuState.selectedTabPosition.value = position
    }

    fun findCommunityTabIndex(): Int {
        // With tabs navigation on, this is the index of the tab titled page_title_community, or -1
        // when there is none. With it off, it is the fixed index 3. refreshTab compares indexes
        // against it.
        return if (FeatureFlags.isTabsNavigationEnabled())
            mainTabs.indexOfFirst { it.title == R.string.page_title_community }
        else 3
    }

    fun initWebView() {
        val activity = view.getActivityHost()
        // Only set to non 0 value on debug app.
        activity.applicationInfo.flags =
            activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        // After the mask, the flags hold only FLAG_DEBUGGABLE or 0, so remote WebView debugging
        // turns on only for debuggable builds. The mask is written back into the activity's
        // in-memory applicationInfo.flags.
        if (activity.applicationInfo.flags != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val metrics = activity.resources
        val screenHeight = metrics.displayMetrics.heightPixels
        val density = activity.resources.displayMetrics.density
        navigationController.setContainerId(R.id.containerLayout)
        // With tabs navigation on, every list index gets a root, and some of them are null. With
        // it off, a root goes to the tab's own position, and PlanningTab and other kinds are
        // skipped. For example, a PageTab at index 2 with position 0 is placed at 2 with the flag
        // on and at 0 with it off.
        for (i in mainTabs.indices) {
            val tab = mainTabs[i]
            var tabPosition: Int? = null
            val screen: NavigationScreen? = when (tab) {
                is PageTab -> {
                    tabPosition = if (FeatureFlags.isTabsNavigationEnabled()) i else null
                    tabPosition = tabPosition ?: tab.position
                    WebViewFragment.newInstance(
                        tab.homeUri.toString(),
                        tab.title,
                        tab.icon,
                        screenHeight,
                        density,
                        tabPosition,
                    ).joinedToMainScreen()
                }

                is TypedTab -> {
                    // Only the VENDORS and HOME types get screens; every other type gives null.
                    val typedScreen = when {
                        tab.type == TypedTab.TabType.VENDORS -> createProvidersHub()

                        tab.type == TypedTab.TabType.HOME -> createHomeScreen()

                        else -> null
                    }
                    tabPosition = tab.position
                    typedScreen
                }
                is PlanningTab -> {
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
    override fun selectProvidersTab(index: Int) {
        val providerFragment = createProvidersHub()
        navigationController.replaceTabScreen(providerFragment, index, "providersHubFragment")
    }

    override fun navigateBack() {
        navigationController.pop()
    }

    override fun openBroadSearch(broadSearch: String): VendorsFragment {
        // The fragment is pushed and also returned, so the caller can use it.
        val vendorsFragment = VendorsFragment.newBroadSearchInstance(broadSearch, getChatView())
        navigationController.push(vendorsFragment, tag = "vendorsFragment")
        return vendorsFragment
    }

    fun getCleanUrl(screen: NavigableScreen): String? {
        return if (screen.webView?.url != null) {
            val url = screen.webView?.url?.replace("?forceNoChat=1", "")
            url?.replace("&forceNoChat=1", "")
        } else null
    }

    fun bindTabLayout() {
        // Adds one tab per MainTab in list order, then the listener, then starts the controller.
        // loadInitialData runs initWebView first, so every tab's root is set before start().
        mainTabs.forEach {
            val newTab = view.getTabBar().newDesignSystemTab()
            newTab.setTabIcon(it.icon)
            newTab.setText(it.title)
            view.getTabBar().addTab(newTab)
        }
        view.getTabBar().addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting a tab always makes the header visible again.
            override fun onTabReselected(tab: TabLayout.Tab) {
                onTabReselected(tab.position)
                setHeaderVisible(true)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // With tabs navigation on, a change while active is true only clears active
                // instead of running onTabSelected. With it off, every selection runs
                // onTabSelected.
                if (FeatureFlags.isTabsNavigationEnabled()) {
                    if (!isProgrammaticTabChange()) {
                        Timber.tag("LauncherUsersAndroid").d("onTabSelected: ${tab.position}")
                        onTabSelected(tab.position)
                    } else {
                        Timber.tag("LauncherUsersAndroid").d("onTabSelected: ${tab.position} (programatically)")
                        setBackEnabled(false)
                    }
                    setHeaderVisible(true)
                } else {
                    onTabSelected(tab.position)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
        navigationController.start()
    }

    override fun getSelectedTabIndex(): Int {
        // Returns currentTabIndex, which onTabSelected and restore set.
        return currentTabIndex
    }

    override fun setHeaderOffset(offset: Float) {
        headerOffset = offset
    }

    override fun onScrollChanged(dY: Int) {
        // With tabs navigation on, this returns early unless the view has a pending navigation. dY
        // is an absolute scroll position: the step is dY minus the last position, added to
        // panelOffset and clamped to [0, 56 dp]. At density 3, an offset of 100 with last 40 and
        // dY 120 gives 100 + 80 = 180, clamped to 168.
        if (!view.hasPendingNavigation() && FeatureFlags.isTabsNavigationEnabled()) {
            return
        }
        val currentValue = panelOffset
        val scrollY = dY.toFloat()
        panelOffset = currentValue + (scrollY - getHeaderOffset())
        // save scroll distance
        setHeaderOffset(scrollY)
        // limit values between zero and toolbar height
        val toolbarHeight = dpToPx(56f)
        if (panelOffset > toolbarHeight) {
            panelOffset = toolbarHeight
        }
        if (panelOffset < 0) {
            panelOffset = 0f
        }
        applyHeaderTranslation(panelOffset)
    }

    override fun openGuestList(): Fragment {
        // With tabs navigation on, the last argument is true only on a root screen of the current
        // tab. With it off, owner is null, so it is always true. Actions from the list open as
        // links.
        val userId = UserUtils.getUser().userId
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

    // Held by handleLaunchIntent until onResume replays it through onNewIntent and clears it.
    // onRestoreInstanceState clears it too.
    private var intent: Intent? = null
    // setBadgeCount writes it. The launcher badge itself changes only in
    // updateShortcutBadgeDirect.
    private var shortcutBadgeCount = 0

    init {
        // The controller is bound to android.R.id.tabcontent here, and initWebView later sets
        // R.id.containerLayout as its container.
        this.navigationController.initialize(this.view.getActivityHost(), android.R.id.tabcontent)
        if (FeatureFlags.isProvidersRatesEnabled()) {
            this.active = ProvidersRatesRemoteDataSource.getInstance().isActive()
        }
    }

    fun dispatchWebAction(action: String?, body: String?) {
        // JAVASCRIPT runs body in the current Screen's web view, and LINKING hands it to that
        // screen's handleLinking. The upload actions, unknown actions and null do nothing.
        when (action) {
            JAVASCRIPT, JAVASCRIPT_NAVBAR -> {
                val webViewHolder = getCurrentWebViewScreen()
                webViewHolder?.getWebView()?.let { webView ->
                    webView.runJavascript(body)
                }
            }

            LINKING, LINKING_NAVBAR -> {
                if (hasWebViewScreen()) {
                    val screen =
                        getNavigator() as? Screen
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
        this.shortcutBadgeCount = badgeCount
    }

    fun refreshMainMenu() {
        // Closes chat first. The panel expands only when it was collapsed and the menu list has
        // groups; in every other case it is set to collapsed, which also clears the login header's
        // padding.
        chat.close()
        updatePullToRefresh()
        var panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        if (view.getSlidingPanel().panelState == SlidingUpPanelLayout.PanelState.COLLAPSED && view.getMenuItems().expandableListAdapter != null) {
            if (view.getMenuItems().expandableListAdapter.groupCount != 0) {
                panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            }
        }
        view.getSlidingPanel().panelState = panelState
        if (view.getSlidingPanel().panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            view.loginContainer.setPadding(0, 0, 0, 0)
        }
        val expandableList = view.getMenuItems()
        // The cast requires the list adapter to be a MenuAdapter. It highlights the current URL,
        // which is null when no Screen web view holds a parsable URL.
        if (expandableList.expandableListAdapter != null) {
            (expandableList.expandableListAdapter as MenuAdapter)
                .setSelectedUrl(currentUrl)
            (expandableList.expandableListAdapter as MenuAdapter)
                .notifyDataSetChanged()
        }
        // NONE is not null, so the next onMainTabClicked still takes its empty-state path and may
        // load the user menu.
        showEmptyTab(NoContentState.NONE)
        // With no user menu loaded, it is loaded and the menu is opened unless the URL bar is
        // hidden.
        if (getMoreMenu().getMenuData().userMenu == null) {
            loadUserMenu()
            if (!hideUrlBar) {
                getMoreMenu().showMenu(true)
            }
        }
    }

    override fun getReviewsView() = reviews

    fun handleLinkTab(tab: PlanningTab) {
        // Sets the CONTENT state, so under old navigation the next onTabSelected only clears it.
        // The bar moves back to the last content tab unless new navigation is on, then the tab's
        // event is tracked and the tools dialog opens.
        showEmptyTab(NoContentState.CONTENT)
        if (!FeatureFlags.isNewNavigationEnabled()) view.getTabBar().selectTab(view.getTabBar().getTabAt(lastTabWithContent))
        tab.getAnalyticsEvent()?.let { analyticsUtils.trackEvent(it) }
        view.showToolsDialog()
    }

    override fun getChatView() = chat

    fun getJavaScriptInterfaceManager(): JsInterfaceManager? {
        // Null unless the current screen is a Screen with a web view model and a web view screen.
        var javaScriptInterfaceManager: JsInterfaceManager? =
            null
        if (getNavigator() is Screen && hasWebViewScreen()) {
            (getNavigator() as? Screen)?.let { screen ->
                screen.getWebViewScreen()?.let { webViewScreen ->
                    javaScriptInterfaceManager = webViewScreen.getJavascriptInterfaceManager()
                }
            }
        }
        return javaScriptInterfaceManager
    }

    fun onTabReselected(index: Int) {
        // A content tab under new navigation navigates to its own URL, passed as both the retained
        // and the next URL. Under old navigation, a PageTab scrolls its web view up and reloads,
        // and every content tab scrolls up and pops to its root. A planning tab goes to
        // handleLinkTab, and the menu tab toggles the more menu.
        val tab = mainTabs[index]
        if (tab is MainTabWithContent) {
            tab.getAnalyticsEvent()?.let {
                analyticsUtils.trackEvent(it)
            }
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
                if (tab is PageTab) {
                    getCurrentWebViewScreen()?.let { webViewHolder ->
                        webViewHolder.getWebView()?.let { webView ->
                            webView.scrollTo(0, 0)
                        }
                        webViewHolder.reload()
                    }
                }
                scrollToTop()
                navigationController.popToRoot()
            }
        } else if (tab is PlanningTab) {
            handleLinkTab(tab)
        } else if (tab is MenuTab) {
            chat.close()
            getMoreMenu().toggleMenu()
        }
        // Logged for every reselection, whatever the tab kind.
        val params = Bundle()
        params.putString("tab", index.toString())
        FirebaseAnalytics.getInstance(context)
            .logEvent("manageOnSameTabSelected", params)
        // After reselecting the more menu tab, moves the selection back to the last tab with content
        Handler().postDelayed(
            object : Runnable {
                override fun run() {
                    if (tab is MenuTab) {
                        Timber.tag("LauncherUsersAndroid")
                            .d("Reselecting MoreMenu tab. Moving to lastTabWithContent tab: $lastTabWithContent")
                        view.getTabBar().selectTab(view.getTabBar().getTabAt(lastTabWithContent))
                    }
                }
            }, 100
        )
    }

    override fun handleHttpCallSummary(httpCallSummary: HttpCallSummary) {
        // Only a 403 whose body contains that text logs the user out; other responses are ignored
        // here.
        if (httpCallSummary.getStatusCode() == 403 && httpCallSummary.getBody()
                .contains("Session cookie invalid")
        ) {
            logout()
        }
    }

    override fun onCameraSelected(context: Context) {
        // A result of 0 means the permission is granted. The camera is opened only when both
        // camera and storage are granted.
        if (ContextCompat.checkSelfPermission(
                context,
                "android.permission.CAMERA"
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            view.openCamera()
            return
        }
        // Only the missing permissions are requested, with request code 1. This path returns
        // without opening the camera.
        val permissions: MutableList<String> = ArrayList()
        if (ContextCompat.checkSelfPermission(
                context,
                "android.permission.CAMERA"
            ) != PackageManager.PERMISSION_GRANTED
        ) permissions.add("android.permission.CAMERA")
        if (ContextCompat.checkSelfPermission(
                context,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) != PackageManager.PERMISSION_GRANTED
        ) permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
        ActivityCompat.requestPermissions(
            view.getActivityHost(),
            permissions.toTypedArray(),
            1
        )
    }

    override fun navigateInner(
        retainUrl: URL?,
        nextUrl: URL,
        isSilent: Boolean
    ): Boolean {
        // Every inner navigation first runs experiment tracking for the next URL, then lets
        // NavigationHelper decide. The returned Boolean says whether it handled the URL; loadUrl,
        // selectVendorGroup and the auth-link openers fall back to their own loading on false.
        updateCurrentUrl(nextUrl, userState.isLoggedIn())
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
     * The last tab with content is stored in lastContentTabIndex and set through
     * setLastTabWithContentIndex.
     */
    override val lastTabWithContent: Int
        get() = lastContentTabIndex

    fun onTabSelected(tabPosition: Int) {
        // Chat gets an update scheduled in 750 ms. Under old navigation, a CONTENT empty state is
        // only cleared and no tab opens. Tab 0 dismisses the tools dialog, and every other tab
        // hides the header view.
        this.currentTabIndex = tabPosition
        chat.scheduleUpdate(750)
        if (FeatureFlags.isNewNavigationEnabled()) {
            openTab(tabPosition)
        } else {
            if (noContent != NoContentState.CONTENT) {
                openTab(tabPosition)
            } else {
                showEmptyTab(null)
            }
        }
        if (tabPosition == 0) {
            view.dismissToolsDialog()
        } else {
            view.headerView.visibility = View.GONE
        }
        val params = Bundle()
        // The controller's current index and the chosen position are logged together.
        params.putString("currentTab", navigationController.getCurrentIndex().toString())
        params.putString("nextTab", tabPosition.toString())
        FirebaseAnalytics.getInstance(context)
            .logEvent("manageOnTabSelected", params)
    }

    fun handleNavigationBack(
        previousNavigator: Navigable?,
        shouldPop: Boolean,
        actualNavigator: Navigable?,
        tabIndex: Int
    ) {
        // setSwipeEnabled passes its enabled flag as shouldPop. Popping resets the tab and clears
        // the back stack. Otherwise, a Reselectable screen that is still current, or any
        // HomeScreenFragment, is told it was reselected.
        if (shouldPop) {
            navigationController.resetTab(tabIndex)
            navigationController.clearBackStack()
        } else if (previousNavigator == actualNavigator && previousNavigator is DeepNavigationController.Reselectable) {
            previousNavigator.onReselected(true)
        } else if (previousNavigator is HomeScreenFragment) {
            previousNavigator.onReselected(true)
        }
    }

    override fun showNotification(type: String?, data: String?, position: Int) {
        // Runs on the UI thread. A position outside the navigables list is ignored, and only the
        // "reduced" type updates a Screen's web view screen.
        view.getActivityHost().runOnUiThread(object : Runnable {
            override fun run() {
                val screens = navigationController.getNavigables()
                if (position in 0..(screens.size - 1)) {
                    val screen = navigationController.getNavigable(position)
                    if (isDeepScreen(screen)) {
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

    override fun handleLaunchIntent(intent: Intent?) {
        this.intent = intent
    }

    override fun getLoginDialog(): LoginDialogManager =
        loginDialog

    fun handleScreenChange(
        previousNavigator: Navigable?,
        shouldPop: Boolean,
        actualNavigator: Navigable?
    ) {
        // previousNavigator must be a WebFragment, or the cast throws ClassCastException. With no
        // loading dialog showing, a pop clears history and reloads, and a changed navigator
        // reloads its own URL. While the loading dialog shows, any page with a URL clears history
        // and reloads.
        val navigator = previousNavigator as WebFragment
        if (view.loadingDialog == null || view.loadingDialog?.isShowing != true) {
            if ((shouldPop || (previousNavigator != actualNavigator)) && navigator.getWebView() != null) {
                if (shouldPop) {
                    navigator.getWebView()?.clearHistory()
                    if (previousNavigator is Screen) {
                        previousNavigator.getWebViewScreen()?.let { webView ->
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
        jsInterfaceManager: JsInterfaceManager?
    ) {
        // Only LINKING and LINKING_NAVBAR are handled, and both need a manager and an action. With
        // isSameView, pull-to-refresh or the web view state is updated on the UI thread.
        if (jsInterfaceManager != null && action != null) {
            when (action) {
                LINKING -> {
                    jsInterfaceManager.openLinking(action, body, headers)
                    if (isSameView) {
                        view.getActivityHost().runOnUiThread(object : Runnable {
                            override fun run() {
                                updatePullToRefresh()
                            }
                        })
                    }
                }

                LINKING_NAVBAR -> {
                    jsInterfaceManager.openNavbarLinking(action, body, headers)
                    if (isSameView) {
                        view.getActivityHost().runOnUiThread(object : Runnable {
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
        // Runs first because getNavigationIndex reads it, so every later getNavigationIndex() in
        // this method equals position.
        setLastTabWithContentIndex(position)
        // The cast requires the entry at position to be a MainTabWithContent; openWebTab and
        // openNativeTab pass such tabs.
        val contentTab = mainTabs[position] as MainTabWithContent
        tab.getAnalyticsEvent()?.let { analyticsUtils.trackEvent(it) }
        val badge = contentTab.getBadge()
        val tabBadge = if (FeatureFlags.isNewNavigationEnabled()) badge else null
        // Under new navigation the tab's own badge is used when it has one; otherwise, or under
        // old navigation, its default badge is stored.
        setBadgeCount(tabBadge ?: contentTab.getDefaultBadge())
        if (isDeepScreen(getNavigator())) {
            (getNavigator() as? Screen)?.getWebViewScreen()?.onHidden()
        }
        val navigatorStack = navigationController.getNavigables()
        view.getSlidingPanel().panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        if (isDeepScreen(navigatorStack[getNavigationIndex()])) {
            val navigator = navigatorStack[getNavigationIndex()] as Screen
            navigator.setActive(false)
            navigator.getWebViewScreen()?.onShown()
        }
        // Before this, the leaving screen is told it is hidden, the panel collapses, and the
        // target root, when it is a Screen, is deactivated and told it is shown. The pending
        // reload flag from setReloadFlag goes with the tab.
        navigationController.showTab(getNavigationIndex(), isPendingReload)
        // For position 1, navigatorStack needs at least two entries; a ProvidersHubFragment there
        // is collapsed.
        if (position == 1) {
            val screen = navigatorStack[1]
            (screen as? ProvidersHubFragment)?.setExpanded(false)
        }
        updateWebView()
        updatePullToRefresh()
        // When an empty state is set, a missing user menu is loaded and shown, the empty state is
        // cleared and hideUrlBar is reset before the refresh. Otherwise the tab is only refreshed.
        if (noContent == null) {
            refreshTab(getNavigationIndex())
        } else {
            if (getMoreMenu().getMenuData().userMenu == null) {
                loadUserMenu()
                if (!hideUrlBar) {
                    getMoreMenu().showMenu(true)
                }
            }
            showEmptyTab(null)
            hideUrlBar = false
            refreshTab(getNavigationIndex())
        }
        // When the shown web screen has its menu open, that menu is hidden and showMenu(false) is
        // called on the more menu.
        if (isDeepScreen(getNavigator())) {
            (getNavigator() as? Screen)?.getWebViewScreen()?.let { webViewScreen ->
                if (webViewScreen.isMenuVisible()) {
                    webViewScreen.hideMenu()
                    getMoreMenu().showMenu(false)
                }
            }
        }
    }

    fun updateWebView() {
        // Only a current Screen's web view screen updates its state.
        if (isDeepScreen(getNavigator())) {
            (getNavigator() as? Screen)?.getWebViewScreen()?.updateState()
        }
    }

    override fun onMainTabSelectedIndex(
        index: Int
    ) {
        // The root of index is replaced with a new HomeScreen under the tag homeScreenFragment.
        val homeScreenFragment = createHomeScreen()
        navigationController.setRootFragment(
            homeScreenFragment,
            index,
            "homeScreenFragment"
        )
    }

    fun resetNavigation() {
        // Clears the back stack, pops to the root, and reloads the root's web view screen when the
        // root is a Screen.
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
        ActivityUtils.reload(view.getActivityHost())
    }

    override fun sendMessage(
        messageType: String,
        title: String?,
        body: String?
    ) {
        // Runs on the UI thread and not while finishing. Titles and bodies arrive URI-encoded and
        // are decoded, so Hello%20there becomes Hello there. messageDialogInfo creates the dialog
        // first when the view has none.
        view.getActivityHost().runOnUiThread(object : Runnable {
            override fun run() {
                if (!view.getActivityHost().isFinishing) {
                    val mapper = { text: String -> Uri.decode(text) }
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

    // Set by startDownload and downloadToDefaultLocation. downloadPendingFile and refreshUserState
    // read it in their callbacks, so one of those two setters must have run, or
    // UninitializedPropertyAccessException is thrown.
    lateinit var downloadListener: DownloadHelper.LocationHelper

    // Header offset in pixels. onScrollChanged keeps it within [0, 56 dp], clearBadge sets it to
    // 56 dp and refreshHome sets it to 0.
    var panelOffset: Float = 0.toFloat()

    override fun showError(channel: String?) {
        // Realtime events go to realtimeClient on the io thread, before the switch to the main
        // thread, and every event also reaches PusherSubscriptionObserver. The observer's retry
        // calls this again with the error's message as the channel.
        val disposable = pusherClient.subscribeToChannel(channel)
            .subscribeOn(Schedulers.io())
            .doOnNext { event ->
                if (event is RealtimePusherEvent) {
                    realtimeClient.handleEvent(event.payload)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(PusherSubscriptionObserver())
        disposable.addTo(compositeDisposable)
    }

    override fun handleJsonMessage(jsonString: String) {
        // The JSON is parsed on a new thread, and the snack bar is posted back to the UI thread.
        Thread(ShowJsonTask(this, jsonString)).start()
    }

    override fun onWebProgress(offset: Float) {
        // With the new menu on, the offset applies only while the view is active.
        if (FeatureFlags.isNewMenuEnabled()) {
            if (view.isActive()) {
                applyHeaderTranslation(offset)
            }
        } else {
            applyHeaderTranslation(offset)
        }
    }

    fun observeConsentJavascript() {
        // An empty script is ignored. A non-empty one goes to analytics, which refreshes, and
        // ConsentUpdated is posted to the view state on the main thread.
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

                    analyticsUtils.setConsentJavascript(consentScript)
                    analyticsUtils.refresh()
                    getViewState().value = ViewState.Content(MainUiEvent.ConsentUpdated)
                }
            })
        disposable.addTo(compositeDisposable)
    }


    override fun getNavigator(): NavigationScreen? {
        return navigationController.currentScreen
    }

    override fun onAuthResult(result: AuthSession) {
        // The login state is set first. Then one of three paths runs: a token makes the current
        // Screen's web view run ensureAppLogin; a refresh token saves the cookies and opens that
        // token as a link; otherwise the cookies are saved and the user lands on tab 0, or the
        // app_menu page without the native menu.
        userState.setLoginState("true", false)

        val token = result.token
        if (token != null) {
            // The token path does nothing more when there is no current Screen web view or no
            // cookie data. EnsureLoginCallback stores the cookies and reloads once the script
            // returns.
            val webView = (navigationController.currentScreen as? Screen)?.webView
            if (webView != null) {
                val cookieStringData = result.cookieManager
                if (cookieStringData != null) {
                    webView
                        .evaluateJavascript("ensureAppLogin('${cookieStringData.loginCookie}', '${cookieStringData.sessionCookie}', '${cookieStringData.userCookie}', '${cookieStringData.hashCookie}');",
                            EnsureLoginCallback(cookieStringData, webView, result, this))
                }
            }
        } else if (result.refreshToken != null) {
            result.cookieManager?.let { cookies ->
                CookieStore.saveCookies(EnvironmentUrls.webBaseUrl, EnvironmentUrls.domain, cookies)
            }

            view.openLink(result.refreshToken)
        } else {
            result.cookieManager?.let { cookies ->
                CookieStore.saveCookies(EnvironmentUrls.webBaseUrl, EnvironmentUrls.domain, cookies)
            }

            if (FeatureFlags.isNativeMenuEnabled()) {
                if (selectedTab != 0) {
                    val layout = view.getTabBar()
                    layout.selectTab(
                        layout.getTabAt(0)
                    )
                }
                navigationController.navigateToTab(0)
                navigationController.clearBackStack()
            } else {
                navigateToUrl("${EnvironmentUrls.webBaseUrl}/app_menu.php", 0)
            }
        }
    }

    override fun downloadToDefaultLocation(url: String?, type: String) {
        // A new helper is made on each call. showPanel reads this lateinit field, so it requires
        // an earlier downloadToDefaultLocation.
        downloadListener = DefaultLocationHelper(context)
        downloadType = type
        val disposable = downloadHelper.downloadFile(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { file ->
                    onDownloadCompleted(file, type, downloadListener)
                },
                { error ->
                    relayError(error)
                }
            )
        disposable.addTo(compositeDisposable)
    }

    fun observeAuthData() {
        // throttleFirst keeps the first pair of each one-second window and drops the rest, so
        // three responses 200 ms apart post only the first. postValue is used because the stream
        // runs on the io scheduler.
        getAuthGatewaySubject()
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(object : Observer<Pair<Boolean, AuthJsGatewayData?>> {
                override fun onSubscribe(d: Disposable) {}

                override fun onError(e: Throwable) {}

                override fun onComplete() {}

                override fun onNext(t: Pair<Boolean, AuthJsGatewayData?>) {
                    menuState.authGatewayEvents.postValue(
                        Event(Pair(t.first, t.second))
                    )
                }
            })
    }

    override fun appFacebookLogin() {
        // Success loads the app_facebook page with the token in the current NavigableScreen.
        // Failures other than a cancel show a short toast.
        getFacebookAuthManager().login()
            .doOnError { error -> error.printStackTrace() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result is Success) {
                    (getNavigator() as? NavigableScreen)?.webViewModel
                        ?.loadUrl("${EnvironmentUrls.webBaseUrl}/app_facebook.php?access_token=${result.value}")
                } else if (result is Failure) {
                    if (result.error != FacebookAuthError.Cancelled) {
                        Toast.makeText(
                            view.getActivityHost(),
                            view.getActivityHost().getString(net.wellavik.launcher.R.string.toast_error_facebook_login),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    override fun observeConnectivity() {
        // A failure while subscribing is swallowed and leaves connectivity unobserved.
        try {
            ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Connectivity> {
                    override fun onSubscribe(d: Disposable) {
                        // Handed to setConnectionChangesDisposable rather than added to compositeDisposable.
                        setConnectionChangesDisposable(d)
                    }

                    override fun onNext(t: Connectivity) {
                        // Any state other than CONNECTED, CONNECTING included, counts as offline.
                        // Every change is published, but pusher reconnects only when connected;
                        // a connection back after being offline reloads the web screens.
                        val offline = t.state() != NetworkInfo.State.CONNECTED
                        // A recovery needs the previous event to be false, so the very first
                        // event, which has no previous value, never counts. A sequence of false
                        // then true triggers it once.
                        val recovered = !offline && menuState.connectionEvents.value?.peekContent() == false
                        menuState.connectionEvents.value =
                            Event(!offline)
                        if (!offline) {
                            pusherClient.reconnect()
                        }
                        if (recovered) getViewState().value = ViewState.Content(MainViewState.ConnectionRecovered)
                    }

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {}
                })
        } catch (e: Exception) {
            return
        }
    }

    override fun downloadPendingFile() {
        // The pending file is opened through the current downloadListener when that is a
        // FileOpener; errors go to handlePermissionError.
        val disposable = downloadHelper.downloadPendingFile().subscribeOn(
            Schedulers.io()
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            { file ->
                deliverFileCallback(file, downloadListener)
            },
            { error ->
                relayPushError(error)
            }
        )
        disposable.addTo(compositeDisposable)
    }

    fun openLegacyAuthLinks(loggedInLink: String?, notLoggedInLink: String?) {
        // The link follows the current login state. navigateInner is called here without isSilent,
        // unlike openAuthLinks.
        val link =
            when {
                userState.isLoggedIn() -> loggedInLink
                else -> notLoggedInLink
            }

        try {
            // If navigateInner returns false or throws, the link falls back to navigateToUrl.
            if (!navigateInner(null, UrlNormalizer.toUrl(link))) {
                navigateToUrl(link)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            navigateToUrl(link)
        }
    }

    override fun openMyProfile() {
        // With the new menu on, the header moves only while the view is active, as in
        // onWebProgress.
        if (FeatureFlags.isNewMenuEnabled()) {
            if (view.isActive()) {
                clearBadge()
            }
        } else {
            clearBadge()
        }
    }

    override fun loadJavascriptPage(operation: String?, text: String?, selfTab: String?, shouldReload: Boolean, jsInterfaceManager: JsInterfaceManager?) {
        // A null interface manager or operation does nothing, and unrecognized operations are ignored.
        if (jsInterfaceManager == null || operation == null) {
            return
        }
        when (operation) {
            JAVASCRIPT -> {
                jsInterfaceManager.executeJavascript(operation, text, selfTab)
                if (shouldReload) {
                    view.getActivityHost().runOnUiThread { updatePullToRefresh() }
                }
            }
            "SHOW_FLOATING_BUTTON" -> {
                if (shouldReload) {
                    postJsResult(true, 500, jsInterfaceManager)
                }
            }
            "HIDE_FLOATING_BUTTON" -> {
                if (shouldReload) {
                    postJsResult(false, 500, jsInterfaceManager)
                }
            }
            JAVASCRIPT_NAVBAR -> {
                jsInterfaceManager.executeNavbarJavascript(operation, text, selfTab)
                if (shouldReload) {
                    view.getActivityHost().runOnUiThread {
                        updateWebView()
                    }
                }
            }
        }
    }

    fun openAuthLinks(loggedInLink: String?, notLoggedInLink: String?) {
        // The first native tab, or tab 0 when there is none.
        navigationController.navigateToTab(getFirstNativeTabIndex() ?: 0)

        val link =
            when {
                userState.isLoggedIn() -> loggedInLink
                else -> notLoggedInLink
            }

        try {
            // Inner navigation is silent here. On false, the link loads in activeTab, the
            // controller's current tab after the switch above, with clearHistory true. An
            // exception falls back to navigateToUrl with its defaults.
            if (!navigateInner(null, UrlNormalizer.toUrl(link), true)) {
                navigateToUrl(link, activeTab, true)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            navigateToUrl(link)
        }
    }

    override fun selectVendorGroup(groupId: Int?) {
        // With groupId 5 the path is "/tools/VendorsCateg?id_categ=5"; with null it is
        // "/tools/Vendors".
        val url = "${EnvironmentUrls.webBaseUrl}/tools${if (groupId != null) {
            "/VendorsCateg?id_categ=$groupId"
        } else {
            "/Vendors"
        }}"
        // The block yields null when inner navigation handled the URL and this view model when it
        // did not, so the let only runs for the fallback.
        with(UrlNormalizer) {
            val navigation = toUrl(url)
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
                // With the new menu, the first native tab wins, then the current tab index.
                getFirstNativeTabIndex() ?: it.currentTabIndex
            } else {
                1
            }
            it.navigateToUrl(url, tabId)
        }
    }

    override fun getSlideOffset(): Float {
        return panelOffset
    }

    fun postJsonEvent(items: JSONArray?) {
        // null and an empty array are both posted. onContactsImportError sends [] when there are
        // no contacts and null when the import failed.
        eventsManager.jsonArrayEvents.postValue(Event(items))
    }

    override fun getMoreMenu(): MoreMenu {
        return moreMenu
    }

    /**
     * Replaces the mobile host with the web host and the app scheme with https.
     */
    fun normalizeUrl(itemUrl: String?): String? {
        // A null input gives null. The mobile host becomes the web host, and a URL in appName's
        // scheme gets https instead.
        return itemUrl?.replace(EnvironmentUrls.mobileHost, EnvironmentUrls.webHost)
            ?.replace(EnvironmentUrls.appName + "://", "https://")
    }

    override fun dismissDialog() {
        // Tabs lock for 750 ms while the chat hides with a 750 ms animation.
        temporarilyDisableTabs()
        getChatView().setAnimationDuration(750)
        getChatView().hide()
    }

    override fun setSwipeEnabled(enabled: Boolean) {
        // enabled is passed as shouldPop for every screen: Screen entries go to handleScreenChange
        // and all others to handleNavigationBack with their index. The messages dialog is updated
        // only while it exists and is not showing.
        if (enabled) {
            view.onSwipeEnabled()
        }

        navigationController.screens
            .forEachIndexed { i, screen ->
                when (screen) {
                    is Screen -> handleScreenChange(screen, enabled, getNavigator())
                    is HierarchyScreen -> handleNavigationBack(screen, enabled, getNavigator(), i)
                    else -> handleNavigationBack(screen, enabled, getNavigator(), i)
                }
            }

        if (view.getMessagesDialog() != null && view.getMessagesDialog()?.isShowing == false) {
            view.getMessagesDialog()?.updateState(enabled)
        }
    }

    override fun setHeaderVisible(header: Boolean) {
        isPageReady = header
    }

    fun isOffline(): Boolean {
        return hideUrlBar
    }

    fun hideConnectionError() {
        // Only a NavigableScreenWebView with a view model has its connection error dismissed.
        val screen = getNavigator()
        if (screen is NavigableScreenWebView) {
            val webViewModel = screen.webViewModel
            if (webViewModel != null) {
                webViewModel.dismissConnectionError()
            }
        }
    }

    override fun facebookLoginWithCallback(callback: String?) {
        getFacebookAuthManager().login()
            .doOnError { error -> error.printStackTrace() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result is Success) {
                    val webViewModel = (getNavigator() as? NavigableScreen)?.webViewModel
                    // Gson quotes callback as a JavaScript string, so "42" is passed as "42" with
                    // quotes. A null callback inserts the literal null.
                    webViewModel?.runJavascript("socialLoginDone('${result.value}', '2', ${callback?.let { Gson().toJson(it) }})")
                } else if (result is Failure) {
                    if (result.error != FacebookAuthError.Cancelled) {
                        Toast.makeText(
                            view.getActivityHost(),
                            view.getActivityHost().getString(net.wellavik.launcher.R.string.toast_error_facebook_login),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    override fun openVendorsSearch(title: String?, groupId: String?, sectorId: String?, deepLink: String?, index: Int): VendorsFragment {
        // A null title is passed as an empty string.
        val fragment = VendorsFragment.newInstance(title ?: "", groupId, sectorId, deepLink, getChatView())
        // addFragment places the search in the tab at index instead of pushing it on the current
        // stack.
        navigationController.addFragment(fragment, index, "vendorsFragment")
        return fragment
    }

    // Read from the view on every access, not cached. setTabState, selectTab, observeAuthData and
    // the connectivity observer write through it.
    val menuState: MenuStateHolder
        get() = view.sharedViewModel

    override fun googleLogin() {
        // Success loads the login endpoint with the access token in the current NavigableScreen. A
        // cancel is silent, and other failures show a long toast.
        getGoogleAuthManager().signIn()
            .doOnError { error -> error.printStackTrace() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result is Success) {
                    (getNavigator() as? NavigableScreen)?.webViewModel?.loadUrl("${EnvironmentUrls.webBaseUrl}/auth/google/login/app?idToken=${result.value.accessToken}")
                } else if (result is Failure) {
                    if (result.error !is GoogleAuthError.Cancelled) {
                        Toast.makeText(
                            view.getActivityHost(),
                            view.getActivityHost().getString(net.wellavik.launcher.R.string.login_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
    }

    // region Flags
    var wasPaused = false
    // endregion

    // region Lifecycle
    override fun onPause() {
        // onPause marks the screen as paused. finishView needs this flag before it may reload the
        // current tab when the screen returns.
        fabVisible = true
        // fabVisible is set true here. While it is true, the observer's showNotification shows
        // nothing and finishActivity may close root screens.
        setVisibleToUser(false)
        setInteractive(false)

        wasPaused = true
        // Cookies are persisted on every pause, and again in onStop.
        CookieStore.save()
        getReviewsView().onPause()
        downloadHelper.onPause()
    }

    override fun onCleared() {
        // dispose, unlike clear in onDestroy, makes the CompositeDisposable dispose anything added
        // to it later right away.
        compositeDisposable.dispose()
        super.onCleared()
    }
    // endregion

    // region Navigation
    override fun onBackPressed() {
        // An open more menu closes first. Otherwise the controller goes back when it can, or the
        // activity's default back runs.
        if (getMoreMenu().isOpen()) {
            getMoreMenu().close()
        } else {
            val hierarchyEnabled = FeatureFlags.isHierarchicalNavigationEnabled()
            // isInHierarchicalMenu is true only with the flag on and the current tab equal to the
            // first HierarchicalWebViewFragment root; it is false when there is no such root,
            // since that index is -1.
            val hierarchicalNavigationController: MainViewModel? = if (hierarchyEnabled) this@MainViewModel else null
            val isInHierarchicalMenu =
                hierarchicalNavigationController?.let {
                    it.navigationController.getCurrentTabIndex() == it.getHierarchicalTabIndex()
                } ?: false
            if (navigationController.canGoBack(hierarchyEnabled, isInHierarchicalMenu)) {
                navigationController.goBack()
            } else {
                view.performDefaultBack()
            }
        }
    }

    override fun setPageIndex(index: Int) {
        // On the UI thread, a web root that can go back goes back; otherwise its tab is reset.
        // Roots that are not WebScreen, or not Screen, are left as they are.
        view.getActivityHost().runOnUiThread {
            val screen = navigationController.getRootEntry(index)
            if (screen is WebScreen) {
                val nav = screen as? Screen
                if (nav != null) {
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
            if (getShownTabIndex() != 0) {
                view.getTabBar().selectTab(view.getTabBar().getTabAt(0))
            }
            entry = navigationController.getRootEntries()[0]
        }
        try {
            // navigateInner decides first, and only a URL it does not handle is loaded into the
            // entry. A handled URL closes an open more menu. A MalformedURLException from
            // normalizing is only logged.
            if (!navigateInner(null, UrlNormalizer.normalize(url))) {
                if (entry is HierarchicalWebViewFragment) {
                    if (FeatureFlags.isHierarchicalNavigationEnabled()) {
                        // Without hierarchical navigation, the entry is the tab-0 root, so the URL
                        // loads in tab 0 whatever tabIndex was passed, and forceReload is not
                        // used.
                        openInHierarchy(url, tabIndex, forceReload = forceReload)
                    } else {
                        openInHierarchy(url, 0)
                    }
                } else if (isDeepScreen(entry)) {
                    (entry as Screen).getWebViewModel()?.loadUrl(url)
                }
            } else if (getMoreMenu().isOpen()) {
                getMoreMenu().close()
            }
        } catch (e: MalformedURLException) {
            Timber.i(e)
        }
    }
    // endregion

    // region User Management
    override fun onGUIDReceived(guid: String) {
        UserUtils.getCurrentUser().guid = guid
        openLogin()
    }
    // endregion

    // region Urls
    val currentUrl: URL?
        get() {
            // Null when there is no current Screen, no web view, or a URL that URL() cannot parse,
            // a null url included.
            try {
                val currentScreen = getCurrentWebViewScreen()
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
    override fun refreshTab(index: Int) {
        // Throws IndexOutOfBoundsException for an index beyond the root entries. Only a WebScreen
        // root with a web view is refreshed.
        val currentScreen = navigationController.getRootEntries()[index]
        if (currentScreen is WebScreen) {
            if (currentScreen.getWebView() != null) {
                val currentUrl = getCleanUrl(currentScreen)
                if (currentUrl != null && currentUrl != "about:blank") {
                    // currentUrl has the forceNoChat marker removed and is compared with the
                    // loaded URL. When it matches, tabs other than 0 and the community tab reload
                    // through the chat view, while those two rerun the page's JS callback.
                    if (isDeepScreen(getNavigator()) && (getNavigator() as? Screen)?.getWebViewModel() != null && currentUrl == currentScreen.getWebViewModel()?.getLoadedUrl()) {
                        val communityTabIndex = findCommunityTabIndex()
                        if (index != 0 && index != communityTabIndex) {
                            Timber.tag("LauncherUsersAndroid").d("3 - UpdateRefresh - Second loading for Vendors and Inspiration")
                            getChatView().reloadScreen(currentScreen)
                            return
                        }
                        Timber.tag("LauncherUsersAndroid").d("2 - UpdateRefresh - Second loading for Community or first Tab")
                        runJsCallback(
                            currentScreen.getWebView(),
                            currentUrl,
                            if (currentScreen.getWebView() != null) currentScreen.getWebView()?.url else "",
                        )
                        return
                    }
                    Timber.tag("LauncherUsersAndroid").d("4 - UpdateRefresh - Else")
                    getChatView().reloadScreen(currentScreen)
                } else if (getNavigator() is Screen && (getNavigator() as? Screen)?.getWebViewModel() != null) {
                    // An empty or about:blank URL loads the tab's initial URL, unless a deep link
                    // is loading for this tab.
                    if (!deepLinkTracker.isLoadingDeepLink(index)) {
                        currentScreen.getWebViewModel()?.loadInitialUrl()
                    } else Timber.tag("LauncherUsersAndroid").d("Not loading initial URL because deep link is loading")
                    Timber.tag("LauncherUsersAndroid").d("1 - UpdateRefresh - Initial load for all sections")
                }
            }
        }
    }

    fun setLastTabWithContentIndex(index: Int) {
        lastContentTabIndex = index
    }

    fun getTabIndex(nav: Screen?): Int {
        // Matches nav by identity among the root entries and returns 0 when nav is null or not
        // matched.
        val navigationEntries = navigationController.getRootEntries()
        if (nav != null) {
            for (i in 0 until navigationEntries.size - 1) {
                val navigationEntry = navigationEntries[i] as WebViewFragment
                if (navigationEntry == nav) {
                    return i
                }
            }
        }
        return 0
    }

    override fun setTabPosition(index: Int) {
        // index is handed to tab 0's showBadge. onUserMenuLoaded passes a message count here, and
        // setTabState passes a tab index.
        view.getTabBar().getTabAt(0)?.showBadge(index)
    }

    override fun setLoadingOverlay(enabled: Boolean) {
        // Runs on the UI thread and only affects a current Screen with a web view model.
        view.getActivityHost().runOnUiThread {
            if (isDeepScreen(getNavigator()) && (getNavigator() as? Screen)?.getWebViewModel() != null) {
                (getNavigator() as? Screen)?.getWebViewModel()?.showLoadingOverlay(enabled)
            }
        }
    }

    override fun showEmptyTab(noContent: NoContentState?) {
        this.noContent = noContent
    }

    override fun finishView() {
        // Runs only after a pause, with hideUrlBar false and chat closed. Then a tab holding
        // exactly one WebScreen reloads only when its loaded URL and its web view's URL share a
        // path; tabs with several screens are left as they are.
        if (!hideUrlBar &&
            wasPaused &&
            !getChatView().isChatOpen()
        ) {
            val shownTabIndex = getShownTabIndex()
            val nativeTabIndex = getFirstNativeTabIndex()
            // A reload is considered only when there is no native tab or another tab is shown.
            if (nativeTabIndex == null || shownTabIndex != nativeTabIndex) {
                val screens = navigationController.getTabEntries(shownTabIndex)
                if (screens != null) {
                    if (screens.size ==
                        1
                    ) {
                        val screenNav = screens[0]
                        if (screenNav is WebScreen) {
                            if (screenNav.getWebView() != null && screenNav.getWebViewModel() != null) {
                                val loadedUrl = screenNav.getWebViewModel()?.getLoadedUrl()
                                val webView = screenNav.getWebView()
                                val isSameUrl = isSameUrlPath(loadedUrl, webView?.url)
                                if (isSameUrl) {
                                    screenNav.getWebViewModel()?.reload()
                                }
                            }
                        } else if (screenNav is HierarchicalWebViewFragment) {
                        }
                    } else {
                        screens.size
                    }
                }
            }
        }
    }

    override fun resumePendingCallback() {
        // Both the callback and its data must be set. A callback onDone with data {"a":1} runs
        // onDone({"a":1});.
        if (isDeepScreen(getNavigator()) && (getNavigator() as? Screen)?.getWebViewModel() != null) {
            val jsInterfaceManager = (getNavigator() as? Screen)?.getWebViewModel()?.getJsInterfaceManager()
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
        // A malformed URL returns false, and the pattern must match the whole path, not a part of
        // it.
        try {
            val parsedUrl = URL(url)
            return getNavigator() == screens[0] && pattern.matcher(parsedUrl.path).matches()
        } catch (e: Exception) {
        }

        return false
    }

    override fun openWebLink(link: String?, dataEncoded: String) {
        // dataEncoded holds Base64 UTF-8 JSON. Only the FACEBOOK type with a non-empty url shares,
        // and text defaults to an empty string.
        val data: String = Base64.decode(dataEncoded, Base64.DEFAULT).toString(Charsets.UTF_8)
        try {
            val jsonObject = JSONObject(data)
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
                    view.shareOnFacebook(text, url)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun notifyUser(errorCallbackBase64: String, targetUrlJSONBase64: String) {
        // Both arguments are Base64 UTF-8. The first is the callback name and the second its
        // argument, run on the UI thread as callback(message);.
        val nativeCallback: String = Base64.decode(errorCallbackBase64, Base64.DEFAULT).toString(Charsets.UTF_8)
        val message: String = Base64.decode(targetUrlJSONBase64, Base64.DEFAULT).toString(Charsets.UTF_8)
        view.getActivityHost().runOnUiThread(Runnable { relayUserAction(nativeCallback, message) })
    }

    override fun notifyView() {
        view.notifyView()
    }

    override fun setAppVersion(appVersion: String) {
        setAppVersionUC.execute(appVersion)
    }

    override val userStateView: UserState
        get() = userState

    override fun googleLoginWithCallback(callback: String?) {
        // Works like the other social callback login but passes '1' and writes null when callback
        // is null. Nothing happens without a current Screen view model.
        getGoogleAuthManager().signIn()
            .map { result -> result }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result is Success) {
                    val nav = getNavigator() as? Screen
                    val webViewModel = nav?.getWebViewModel()

                    if (webViewModel != null) {
                        val userInfo = result.value
                        val code = userInfo.accessToken
                        val finalCallback = if (callback == null) null else Gson().toJson(callback)
                        webViewModel.evaluateJavascript(
                            "socialLoginDone('" + code + "', '1', " + finalCallback + ")",
                        )
                    }
                } else if (result is Failure &&
                    result.error !is GoogleAuthError.Cancelled
                ) {
                    Toast.makeText(
                        view.getActivityHost(),
                        view.getActivityHost().getString(R.string.login_error),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
    }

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

    fun trackDeepLinkReferrer(url: String?, bundle: Bundle?) {
        // The URL and referrer are stored only when the extras carry EXTRA_REFERRER. A value that
        // is not a Uri fails the cast, which is caught and printed.
        try {
            if (bundle != null) {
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
        // A "URL" extra wins over a VIEW intent's data. Both are normalized and tracked before
        // handleNewIntentUrl, and an intent with neither does nothing.
        var nativeURL: String? = null
        var extras: Bundle? = null
        if (intent != null) {
            extras = intent.extras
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
        // Writes active, which the tab listener reads through isProgrammaticTabChange.
        active = enabled
    }

    fun handleStoragePermissionError(error: Throwable?) {
        // The storage request uses code 5, the same code handlePermissionError uses.
        if (error is DownloadHelper.PermissionException) {
            ActivityCompat.requestPermissions(
                view.getActivityHost(),
                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                5,
            )
        } else {
            Toast.makeText(
                view.getActivityHost(),
                context.getString(R.string.onboarding_error_default),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    fun showImportProgress() {
        val dialog = getProgressDialog()
        dialog.setMessage(dialog.context.getString(R.string.alert_button_contact_loading))
        dialog.setIndeterminate(true)
        dialog.setCancelable(false)
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.show()
    }

    override val isPanelExpanded: Boolean
        get() = FeatureFlags.isPanelEnabled() && userStateView.isLoggedIn() && userStateView.hasPlanner()
    // endregion

    // region Utility Methods
    fun generateVerificationCode(): Int {
        val r = SecureRandom()
        val min = 1000
        val max = 9999
        // nextInt(8999) yields 0 to 8998, so the result lies between 1000 and 9998 inclusive.
        return r.nextInt(max - min) + min
    }

    override fun getFragmentAt(tabIndex: Int): Fragment? {
        // tabIndex is used as the task id. The fragment is pushed and returned.
        val taskDetailFragment = TaskDetailFragment.newInstance(tabIndex) { url -> relayLink(url) }
        navigationController.pushFragment(taskDetailFragment, tag = "taskDetailFragment")
        return taskDetailFragment
    }
    // endregion

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restoring forces hideUrlBar and drops any held launch intent, so onResume does not
        // replay it.
        this.hideUrlBar = true
        handleLaunchIntent(null)

        this.currentTabIndex = savedInstanceState.getInt("SavedCurrentTabIndex", 0)
        setLastTabWithContentIndex(savedInstanceState.getInt("SavedLastTabWithContentIndex", 0))
        this.currentDeepScreenIndex = savedInstanceState.getInt("SavedCurrentDeepScreenIndex", 0)

        // A file URI already set on the uploader is kept; the bundle's one is used only when it is
        // null.
        fileUploader.fileUriInstance = if (fileUploader.fileUriInstance != null) fileUploader.fileUriInstance else savedInstanceState.getParcelable<Uri>(
            "SavedFileUriInstance"
        )
        fileUploader.typeUploadInstance = savedInstanceState.getString("SavedUploaderTypeInstance")
        fileUploader.functionUploadBeforeCallbackInstance =
            savedInstanceState.getString("SavedUploaderBeforeCallbackInstance")
        fileUploader.functionUploadErrorCallbackInstance =
            savedInstanceState.getString("SavedUploaderErrorCallbackInstance")

        // The bar selects the restored last content tab. The keys here match those
        // onSaveInstanceState writes.
        view.getTabBar().selectTab(view.getTabBar().getTabAt(lastTabWithContent))

        // Without native home, the saved URL (or app_menu.php when none was saved) is reopened
        // with the forceNoChat marker added.
        if (!FeatureFlags.isNativeHomeEnabled()) {
            val url = savedInstanceState.getString(
                "SavedUrlInstance",
                "${EnvironmentUrls.webBaseUrl}/app_menu.php"
            )

            navigateToUrl(buildMenuUrlFor(url))
        } else {
            loadUserMenu()
        }
    }

    override fun onResume() {
        val timer = Timer()
        // After two seconds the timer thread sets isBusy back to true through
        // setLoadingFinished(false).
        timer.schedule(object : TimerTask() {
            override fun run() {
                setLoadingFinished(false)
            }
        }, 2000)
        setTabBarEnabled(true)
        setVisibleToUser(true)
        // A held launch intent is replayed once through onNewIntent and then cleared.
        if (getIntent() != null) {
            onNewIntent(getIntent())
            handleLaunchIntent(null)
        }

        val rateMyApp = RateMyApp
        // A new session is reported to reviews and stored before onAppResumed runs.
        // onAppForeground runs these in the other order and stores no session.
        if (rateMyApp.isNewSession()) {
            reviewsViewModel.onNewSession()
            addNewSessionUseCase.invoke()
        }

        rateMyApp.onAppResumed()

        downloadHelper.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("SavedCurrentTabIndex", currentTabIndex)
        outState.putInt("SavedLastTabWithContentIndex", lastTabWithContent)
        outState.putInt("SavedCurrentDeepScreenIndex", currentDeepScreenIndex)
        outState.putParcelable("SavedFileUriInstance", fileUploader.fileUriInstance)
        outState.putString("SavedUploaderTypeInstance", fileUploader.typeUploadInstance)
        outState.putString("SavedUploaderBeforeCallbackInstance", fileUploader.functionUploadBeforeCallbackInstance)
        outState.putString("SavedUploaderErrorCallbackInstance", fileUploader.functionUploadErrorCallbackInstance)

        val host = getCurrentWebViewScreen()

        // The URL is saved only when the web view has one that parses, and toUrl here serves as
        // that check.
        if (host?.getWebView() != null) {
            try {
                UrlUtils.toUrl(host.getWebView()?.url)
                outState.putSerializable("SavedUrlInstance", host.getWebView()?.url)
            } catch (ex: MalformedURLException) {
                // The web view holds no valid URL, so the one known to its view model is saved instead
                if (isWebViewScreen(getNavigator())) {
                    // On a parse failure, the view model's current URL is saved instead, when the
                    // current screen is a WebViewTab with a view model.
                    if ((getNavigator() as? WebViewTab)?.getWebViewModel() != null) {
                        outState.putSerializable("SavedUrlInstance", host.getWebViewModel()?.getCurrentUrl())
                    }
                }
            }
        }
    }

    override fun openConcierge(conciergeMessage: String?, postRequestPayload: String?) {
        // A null or empty payload keeps whatever payload the chat already had.
        if (!postRequestPayload.isNullOrEmpty()) {
            getChatView().setPayload(postRequestPayload)
        }

        getChatView().open(conciergeMessage)
    }

    override fun onLinksLayerShowed(action: String) {
        // Runs on the io scheduler, with its result ignored.
        getLinksLayerShowedUseCase().execute(action)
            .subscribeOn(Schedulers.io())
            .subscribe()
            .addTo(compositeDisposable)
    }

    override fun loadUserMenu() {
        // A null menu counts as logged out with 0 messages. Failure selects tab 4; getTabAt
        // returns null when the bar has fewer tabs.
        getMoreMenu().loadUserMenu({ menu: UserMenu? ->
            updateUserInfo(menu?.isLogged == true, menu?.avatar, menu?.numMessages ?: 0)
            getSharedState().getUnreadMessages().value = menu?.numMessages
            userStateView.setLegacyUser(menu?.isLegacyWebsiteUser == true)
        }, {
            view.getTabBar().selectTab(view.getTabBar().getTabAt(4))
        })
    }

    override fun setSlideOffset(offset: Float) {
        panelOffset = offset
    }


    fun onDownloadCompleted(file: File, type: String, listener: DownloadHelper.Listener) {
        // A toast always shows. Only a DownloadNotifier listener also gets a notification, with
        // the countdown text when type is "countdown".
        Toast.makeText(view.getActivityHost(), R.string.download_completed, Toast.LENGTH_SHORT).show()
        if (listener is DownloadNotifier) {
            listener.showNotification(
                "", context.getString(
                    if (TextUtils.equals(type, "countdown")) {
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
        // Only a WebViewTab that is also a PlannerNavigationHost reloads, and never the root at
        // index 2 as found by getTabIndex.
        if (isWebViewScreen(navigatorScreen) && getTabIndex(navigatorScreen as WebViewTab) != 2 && navigatorScreen is PlannerNavigationHost) {
            val wv = navigatorScreen.getWebView()
            loadUrlFromWebView(wv, wv?.url, wv?.url ?: "")
        }
    }

    override fun setWelcomeMessage(url: String?) {
        if (url != null) {
            // Under new navigation the URL opens in the selected tab; otherwise NavigationHelper
            // finds the tab whose URL matches.
            if (FeatureFlags.isNewNavigationEnabled()) {
                navigateToUrl(url, getSelectedTabIndex())
            } else {
                val activeTab = navigationHelper.findTabIndex(url, mainTabs)
                navigateToUrl(url, activeTab)
            }
        }
    }

    override fun isLegacyUser(): Boolean = userStateView.isLegacyUser()

    fun openExternalUrl(link: String?) {
        try {
            val url = URL(link)

            // Redirects are followed. A final URL with the same path opens in the app, and a
            // changed path opens in the browser. A resolver failure or a malformed link opens the
            // original link.
            redirectResolver.resolve(url, {
                when (url.path == it.path) {
                    true ->  view.openLink(it.toString())
                    else -> { view.getActivityHost().openInBrowser(it.toString()) }
                }
            },{
                view.openLink(link)
            })
        } catch (e: Throwable) {
            view.openLink(link)
        }
    }

    override fun clearProvidersFilters() {
        // The filters screen wins over the expanded one, and with neither flag nothing opens. Both
        // reopen from the stored search state.
        when {
            FeatureFlags.isFiltersEnabled() -> FiltersActivity.start(
                view.getActivityHost(),
                VendorsSearchState.getGroupId(),
                VendorsSearchState.getSectorId(),
                VendorsSearchState.getFilters(),
                true
            )
            FeatureFlags.isExpandedFiltersEnabled() -> FiltersExpandedActivity.start(
                view.getActivityHost(),
                hashMapOf(
                    "id_grupo" to VendorsSearchState.getGroupId(),
                    "id_sector" to VendorsSearchState.getSectorId()
                ),
                getFilterSource(),
                true,
                null
            )
            else -> {}
        }
    }

    override fun openDeepLink(deepLink: String?) {
        try {
            // Address-collector list links, in either the resource pattern or its URL-encoded
            // form, go straight to inner navigation. Auth-solicitation links wait behind the login
            // dialog for logged-out users. Everything else, and any exception, goes to
            // navigateToUrl with the internal check.
            if (navigationHelper.isAddressCollectorEnabled()) {
                val isAddressList = (deepLink != null && deepLink.contains(context.getString(R.string.deep_link_pattern_address_collector_list)))
                        || (deepLink != null && deepLink.contains("tools%2Faddress-collector%2Flist"))
                if (isAddressList) {
                    val url = UrlNormalizer.normalize("${EnvironmentUrls.webBaseUrl}/tools/address-collector/list")
                    navigateInner(null, url)
                    return
                }
            }

            if (navigationHelper.isAuthRequestEnabled() && deepLink != null && deepLink.contains("authsolic") && !userStateView.isLoggedIn()) {
                view.showLoginDialog({ navigateToUrl(deepLink, checkInternal = true) }, canceledOnTouchOutside = false)
            } else {
                navigateToUrl(deepLink, checkInternal = true)
            }
        } catch(e: Exception) {
            navigateToUrl(deepLink, checkInternal = true)
        }
    }


    fun importContacts(copyAction: String?, cancelLabel: String?) {
        // The copy action and cancel label are stored first. Without READ_CONTACTS, it only
        // requests the permission with code 0 and returns.
        contactsManager.prepareImport(copyAction, cancelLabel)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showImportProgress()
            contactsManager.importContacts()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ contacts -> postContactsImport(contacts, cancelLabel) }) { err -> onContactsImportError(err) }
                .addTo(compositeDisposable)
        } else {
            ActivityCompat.requestPermissions(view.getActivityHost(), arrayOf(Manifest.permission.READ_CONTACTS), 0)
        }

    }

    override fun dismissLoading() {
        // Geolocation is told the page loaded only when the view model says its page URL is loaded
        // in the current web view.
        if (isWebViewScreen(getNavigator())) {
            val navigatorScreen = getNavigator() as? WebViewTab
            if (navigatorScreen != null) {
                navigatorScreen.getWebViewModel()?.let { webViewModel ->
                    if (webViewModel.isLoaded(webViewModel.getPageUrl(), navigatorScreen.getWebView())) {
                        geolocationManager.onPageLoaded(navigatorScreen)
                    }
                }
            }
        }
    }

    fun onContactsImportError(e: Throwable) {
        // Other exception types only hide the dialog.
        getProgressDialog().hide()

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

    override fun updatePullToRefresh() {
        // After 500 ms on a Timer thread, it checks for a pull header while the panel is not
        // expanded; setPullToRefreshEnabled then posts with another 500 ms on the main looper, so
        // the change lands about a second after the call. The screen is captured at call time.
        if (isWebViewScreen(getNavigator())) {
            val navigatorScreen = getNavigator() as? WebViewTab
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
        // Contacts are form-encoded as contacts=<JSON> and POSTed to the guest import URL in the
        // current host's web view.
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
        // Offset 0 is applied to both the panel and the header.
        val ANCHOR_START = 0f
        setSlideOffset(ANCHOR_START)
        applyHeaderTranslation(ANCHOR_START)
    }

    override fun openToolLink(authLink: String, unauthLink: String) {
        // New navigation uses openAuthLinks, which switches to the first native tab first; old
        // navigation uses openLegacyAuthLinks.
        if (FeatureFlags.isNewNavigationEnabled()) {
            openAuthLinks(authLink, unauthLink)
        } else {
            openLegacyAuthLinks(authLink, unauthLink)
        }
    }

    override fun setNavigationVisible(visible: Boolean) {
        // true posts a null JSON event; false starts an import with the stored copy action and
        // cancel label.
        if (visible) {
            postJsonEvent(null)
            if (TextUtils.isEmpty(contactsManager.getCopyAction())) {
                getCurrentWebViewScreen()?.getWebView()?.runCallback(contactsManager.getCopyAction())
            }
        } else {
            importContacts(contactsManager.getCopyAction(), contactsManager.getCancelLabel())
        }
    }

    fun loadUrlIfNotInternal(url: String?, urlObj: URL, tab: Int, clearHistory: Boolean) {
        // isInternalUrl may already have loaded the URL inside a matching tab, so only a URL that
        // no tab matched is loaded here.
        if (!isInternalUrl(urlObj)) {
            loadUrl(url, tab, clearHistory)
        }
    }

    override fun getHomeFragment(): Fragment {
        // With new navigation off, viewModel is null, so the last argument is true. With it on,
        // that argument is true only when there is no native tab.
        val viewModel = if (FeatureFlags.isNewNavigationEnabled()) this else null
        val frag = ChecklistFragment.newInstance(this, { relayLink(it) }, viewModel == null || viewModel.getFirstNativeTabIndex() == null)
        navigationController.push(frag, tag = "checklistFragment")
        return frag
    }

    override fun initialize() {
        // UI flags reset first, then the more menu gets its three callbacks: the current web
        // screen, a URL opener on the current tab under new navigation or on tab 0, and a chat
        // opener that sets a pending message. Then the menu, token, user menu, permission date and
        // session data load.
        resetUi()
        scrollToTop()
        setPullToRefreshEnabled(false, 0L, getJavaScriptInterfaceManager())
        setResetDone()
        getMoreMenu().setup({ getCurrentWebViewScreen() }, { url ->
            val tab = navigationController.getCurrentTab().takeIf { FeatureFlags.isNewNavigationEnabled() }
            navigateToUrl(url, tab ?: 0)
        }, { message, payload ->
            getChatView().reset()
            val pendingMessage = if (message.isNullOrEmpty()) null else message
            if (pendingMessage != null) {
                ChatState.setPendingMessage(pendingMessage)
            }
            getChatView().open(payload)
        })
        getMoreMenu().load()
        handleDeviceToken()
        loadUserMenu()
        initPermissionDate()
        reviewsViewModel.onNewSession()
        ReviewsUtils.init(view.getActivityHost())
        addNewSessionUseCase.invoke()
    }


    override fun onUserMenuLoaded(userMenu: UserMenu?)
    {
        // Runs on the UI thread. With a null menu the stored state is compared with itself, so the
        // badge is always set to 0.
        view.getActivityHost().runOnUiThread {
            val isLogged = userMenu?.isLogged ?: UserMenuStore.getUserMenu().isLogged

            if (UserMenuStore.getUserMenu().isLogged == isLogged) {
                setTabPosition(userMenu?.numMessages ?: 0)
            }
        }
    }

    // Backs compositeDisposable. It is initialized after the init blocks above, so
    // compositeDisposable must not be used from them.
    private val disposables = RxDisposableManagerImpl()

    override fun showDialogMessage(title: String?, message: String?, url: String?) {
        // A tap opens MainActivity with the URL extra as a single-top activity. notificationId is
        // the constant 0, so each new notification replaces the previous one.
        view.getActivityHost().runOnUiThread {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("URL", url)
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(
                context
            )
                .setSmallIcon(R.drawable.ic_stat_heart)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setColor(ContextUtils.getColor(context, R.color.color_primary))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }

    override fun openWebView(id: String, value: Boolean) {
    }

    override fun postJsResult(visible: Boolean, delayMillis: Long, jsInterface: JsInterfaceManager?) {
        // Acts only when updateFab reports a change. The new pair is recorded before the UI work,
        // so a repeated request during the delay is skipped.
        if (shouldPostJsResult(jsInterface, visible)) {
            val data = jsInterface?.getData() ?: ""
            fabLastState = Pair(data, visible)
            view.getActivityHost().runOnUiThread(
                JsResultRunnable(
                    visible,
                    jsInterface,
                    delayMillis
                )
            )
        }
    }

    fun handleUrlOpen(urlString: String?, url: URL, index: Int, clearHistory: Boolean, checkInternal: Boolean) {
        // With checkInternal, a URL that a tab matched has already been handled by isInternalUrl
        // and is not loaded again.
        if (checkInternal) {
            if (!isInternalUrl(url)) {
                loadUrl(urlString, index, clearHistory)
            }
        } else {
            loadUrl(urlString, index, clearHistory)
        }
    }

    fun setUnreadCountIfAllowed(count: Int, ownerId: String?) {
        // Skipped while the current URL carries ownerId's auth solicitation.
        if (!hasAuthSolicitation(view.getCurrentUrl(), ownerId)) {
            setUnreadCount(count)
        }
    }

    fun handleNewIntentUrl(url: String?) {
        // Order: log, set hideUrlBar, close the more menu, then route. URLs the deep link manager
        // accepts navigate in the app; otherwise BranchManager gets the first try, and a URL it
        // does not handle is resolved to an external URL or opened as an HTML file.
        val bundle = Bundle().apply {
            putString("url", url)
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        firebaseAnalytics.logEvent("handleOnNewIntentUrl", bundle)

        Timber.tag("LauncherUsersAndroid").i("onNewIntent UrlHideBar: %s", url)

        hideUrlBar = true
        // Close the more menu
        getMoreMenu().close()

        if (deepLinkManager.canHandle(url)) {
            navigateToUrl(url)
        } else if (!branchManager.handleUrl(url)) {
            UrlNormalizer.resolve(
                view.getActivityHost(),
                url,
                { externalUrl: String -> openExternalUrl(externalUrl) },
                { uri: Uri ->
                    ContextUtils.openFile(view.getActivityHost(), uri, "text/html")
                }
            )
        }
    }

    override fun finishActivity() {
        // Closes each root other than the current one while the FAB is visible; each such root
        // must be a Screen for the cast.
        navigationController.getRootScreens().forEach {
            if (it != getNavigator() && isFabVisibleFor(getNavigator())) {
                (it as Screen).getWebViewModel()?.close()
            }
        }
    }

    fun updateShortcutBadge(count: Int, ownerId: String?) {
        // Skipped while the current URL carries ownerId's auth solicitation; otherwise only the
        // stored count changes.
        if (!hasAuthSolicitation(view.getCurrentUrl(), ownerId)) {
            setBadgeCount(count)
        }
    }

    fun handlePermissionError(error: Throwable?) {
        // Storage requests use code 5; any other error shows the generic toast.
        if (error is FileDownloader.MissingPermissionException) {
            ActivityCompat.requestPermissions(
                view.getActivityHost(),
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                5
            )
        } else {
            Toast.makeText(
                view.getActivityHost(),
                context.getString(R.string.onboarding_error_default),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun setBanner(first: String?, second: String?) {
        var secondPosition: String? = null
        // Only top, bottom, both or none are accepted, case-insensitively, and they come back in
        // lower case. If either value is anything else, nothing happens. For example, ("TOP",
        // "none") sets ("top", "none").
        val firstPosition: String? = "top".takeIf { it.equals(first, ignoreCase = true) }
            ?: "bottom".takeIf { it.equals(first, ignoreCase = true) }
            ?: "both".takeIf { it.equals(first, ignoreCase = true) }
            ?: "none".takeIf { it.equals(first, ignoreCase = true) }

        secondPosition = "top".takeIf { it.equals(second, ignoreCase = true) }
            ?: "bottom".takeIf { it.equals(second, ignoreCase = true) }
            ?: "both".takeIf { it.equals(second, ignoreCase = true) }
            ?: "none".takeIf { it.equals(second, ignoreCase = true) }

        firstPosition?.let { resolvedFirst ->
            secondPosition?.let { resolvedSecond ->
                view.getActivityHost().runOnUiThread {
                    if (isDeepScreen(getNavigator())) {
                        (getNavigator() as? Screen)?.getWebViewModel()?.let {
                            (getNavigator() as? Screen)?.getWebViewModel()?.setBanner(resolvedFirst, resolvedSecond)
                        }
                    }
                }
            }
        }
    }

    override fun navigateToUrl(urlString: String?, index: Int, clearHistory: Boolean, checkInternal: Boolean) {
        // An app-domain URL with an empty path reloads home only when a HomeScreen with a view
        // model is current. Other app-domain URLs load in the app, and other hosts open in an
        // external activity. A host containing play.google.com is thrown to the
        // MalformedURLException path and opens in the browser. Any other throwable is only
        // printed.
        try {
            val url = UrlUtils.toUrl(urlString)
            val host = url.host
            val path = url.path
            val isAppDomain = EnvironmentUrls.run { host.endsWithAppDomain() }
            if (isAppDomain && TextUtils.isEmpty(path)) {
                if (isHomeScreen(getNavigator())) {
                    if ((getNavigator() as? Screen)?.getWebViewModel() != null) {
                        loadUrl(MainTabsUseCase.getHomeUrl(), clearHistory = clearHistory)
                    }
                }
            } else {
                try {
                    if ("play.google.com" in host) {
                        throw MalformedURLException()
                    }
                    if (EnvironmentUrls.run { host.endsWithAppDomain() }) {
                        if (FeatureFlags.isNewUrlLoadingEnabled()) {
                            handleUrlOpen(urlString, url, index, clearHistory, checkInternal)
                        } else {
                            loadUrlIfNotInternal(urlString, url, index, clearHistory)
                        }
                    } else {
                        view.openExternalActivity(urlString)
                    }
                } catch (e: MalformedURLException) {
                    urlString?.let {
                        ContextUtils.openInBrowser(view.getActivityHost(), it)
                    }
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    fun updateShortcutBadgeDirect(count: Int, ownerId: String?) {
        if (!hasAuthSolicitation(view.getCurrentUrl(), ownerId)) {
            // Skipped while the current URL carries ownerId's auth solicitation. A count above 0
            // sets the launcher badge, and 0 or less removes it.
            if (count > 0)
                ShortcutBadger.applyCount(context, count)
            else
                ShortcutBadger.removeCount(context)
        }
    }

    fun deliverFileCallback(file: File?, listener: FileDownloader.Listener?) {
        // Only a FileOpener opens the file, and only while isOffline is false; the bubble shows
        // first.
        if (listener is FileOpener) {
            if (!isOffline()) {
                setBubbleVisible(true)
                listener.open(view.getActivityHost(), file)
            }
        }
    }

    override val compositeDisposable: CompositeDisposable
        get() = disposables.compositeDisposable

    override fun getDisposables(): CompositeDisposable = compositeDisposable

    fun getChatManager(): ChatBotManager = chatBotManager.value

    fun getFacebookAuthManager(): FacebookAuthManager =
        facebookAuthManager.value

    fun getGoogleAuthManager(): GoogleAuthManager = googleAuthManager.value

    override val mainTabs: List<MainTab> get() = lazyMainTabs.value

    fun getLinksLayerShowedUseCase(): LinksLayerShowedUseCase =
        linksLayerShowedUseCase.value

    fun getMenuTabIndex(): Int? = lazyMenuTabIndex.value

    fun getAuthGatewaySubject(): PublishSubject<Pair<Boolean, AuthJsGatewayData?>> =
        authGatewaySubject.value

    override fun getSubscribeScheduler(): Scheduler = disposables.getSubscribeScheduler()

    override fun getObserveScheduler(): Scheduler = disposables.getObserveScheduler()

    override fun <T> subscribeTo(
        observable: Observable<T>,
        observeScheduler: Scheduler,
        subscribeScheduler: Scheduler?,
        action: (T) -> Unit
    ) {
        disposables.subscribeTo(observable, observeScheduler, subscribeScheduler, action)
    }

    // Delegates to the disposables manager. onLoginStateChanged calls it when the user logs out.
    override fun onLogout() {
        disposables.onLogout()
    }

    fun getProgressDialog(): ProgressDialog = progressDialog.value

    fun getReviewsStorage(): ReviewsStorage = reviewsStorage.value

    fun getSaveAuthUseCase(): SaveAuthUseCase = saveAuthUseCase.value

    fun getSaveBackgroundPhotoUseCase(): SaveBackgroundPhotoUseCase =
        saveBackgroundPhotoUseCase.value

    fun getSaveWeddingDateUseCase(): SaveWeddingDateUseCase = saveWeddingDateUseCase.value

    override fun getViewState(): MutableLiveData<ViewState> = viewState.value

    override fun getFirstNativeTabIndex(): Int? = lazyNativeTabIndex.value

    override fun updateTitle(vendorId: String, selected: Boolean) {
    }

    override fun onRefreshRequested() {}

    override fun onCloseRequested() {}

    // region MainView: what the activity asks of its view model
    private var environment: Environment? = null

    // True from getToolsScreen until setToolsOpen(false). While it is true,
    // getCurrentNavigationTab returns null.
    private var toolsOpen = false

    private val inboxManager = InboxManager()

    // Observers of the tab bar's own events: auth gateway now, the connection once it is known
    private fun setupObservers() = observeAuthData()

    // The first init block calls this, so connectivity is watched from construction on.
    private fun setupSubscriptions() = observeConnectivity()

    override fun loadInitialData() {
        // Tab roots come before the tab bar, so the controller has its screens when bindTabLayout
        // starts it.
        initWebView()
        bindTabLayout()
        initDeviceInfo()
        observeConsentJavascript()
    }

    override fun setEnvironment(environment: Environment) {
        this.environment = environment
    }

    override fun onStart() = downloadHelper.resume()

    override fun onStop() = CookieStore.save()

    // clear leaves the CompositeDisposable usable for later subscriptions, unlike onCleared's
    // dispose.
    override fun onDestroy() = compositeDisposable.clear()

    override fun onTermsResult(accepted: Boolean) {
        if (!accepted) refreshUserState()
    }

    override fun onCalendarPermissionResult(granted: Boolean) {
        // reload only affects a current Screen's view model.
        if (granted) reload()
    }

    override fun getPendingFileAction(): Any? = downloadHelper.pendingFileAction

    override fun savePendingImage() = downloadPendingFile()

    override fun onFloatingButtonClick() {
        fabLastState?.first?.takeIf { it.isNotEmpty() }?.let { view.openLink(it) }
    }

    override fun onPusherClick() {
        // Hides the bubble and opens chat with the current user's id.
        setBubbleVisible(false)
        openChat(UserData.getInstance().userId)
    }

    override fun getUserSession(): UserSession = UserSession

    override fun openTask(taskId: String, fromEvent: Boolean) {
        // A non-numeric id opens task 0.
        navigationController.push(TaskDetailFragment.newInstance(taskId.toIntOrNull() ?: 0) { relayLink(it) }, tag = "taskDetailFragment")
    }

    override fun openSection(section: String, fromEvent: Boolean) = navigateToUrl(NavigationPaths.pageUrl(section))

    override fun openVendor(fromEvent: Boolean, vendorId: String, tabIndex: Int) =
        navigateToUrl("${MainTabsUseCase.getVendorsUrl()}/$vendorId", tabIndex)

    override fun changeTab(index: Int) {
        // pendingTab is set around selectTab, so listener code run synchronously by selectTab sees
        // the target through getShownTabIndex; it is cleared right after.
        pendingTab = index
        view.getTabBar().selectTab(view.getTabBar().getTabAt(index))
        pendingTab = null
    }

    override fun showRsvpTab() {
        openGuestList()
    }

    override fun refreshScreen() = refreshTab(navigationController.getCurrentTab())

    override fun setLocationRequested(requested: Boolean) {}

    override fun getLastScreen(): NavigationScreen? = navigationController.getLastScreen()

    override fun reload() {
        getCurrentWebViewScreen()?.getWebViewModel()?.reload()
    }

    override fun setReloadFlag(reload: Boolean) {
        // onMainTabClicked passes this flag to showTab.
        isPendingReload = reload
    }

    override fun onAppForeground() {
        // onAppResumed runs before the new-session check here, and no session is stored, unlike
        // onResume.
        RateMyApp.onAppResumed()
        if (RateMyApp.isNewSession()) reviewsViewModel.onNewSession()
    }

    override fun onRootScreenShown() {}

    override fun onChildScreenShown() {}

    override fun getCurrentNavigationTab(): Int? = navigationController.getCurrentTab().takeIf { !toolsOpen }

    override fun setCurrentTab(index: Int) = navigationController.setCurrentTab(index)

    override fun onSnackBarAction(action: String?) {
        action?.takeIf { it.isNotEmpty() }?.let { view.openLink(it) }
    }

    override fun getNavigationState() = NavigationState(selectedTab, mainTabs)

    override fun getNavigationExtras() = NavigationExtras(isModal = navigationController.getCurrentNavigable() is ModalNavigable)

    override fun getInboxManager(): InboxManager = inboxManager

    override fun isGuestMode(): Boolean = !userState.isLoggedIn()

    override fun getToolsScreen(): NavigationScreen {
        // Each call marks the tools as open as a side effect.
        toolsOpen = true
        return PlanningFragment().withPage(NavigationPaths.pageUrl(NavigationPaths.TOOLS), listener = this)
    }

    override fun setPendingAction(action: String?) {}

    override fun setToolsOpen(open: Boolean) {
        toolsOpen = open
    }

    // A notified login state goes to the main screen, which hands it back here and to the widgets
    override fun onUserStateChanged(isLogged: Boolean) = view.sharedViewModel.getLoginStateChanged().postValue(isLogged)

    override fun onLoginStateChanged(isLogged: Boolean) {
        // A logout also runs the disposables manager's onLogout before the menu refreshes.
        if (!isLogged) onLogout()
        refreshMainMenu()
    }

    override fun scrollToTop() {
        getCurrentWebViewScreen()?.getWebView()?.scrollTo(0, 0)
    }

    override fun setBubbleVisible(visible: Boolean) = view.getBubblePusher().visibleOrGone(visible)

    // Null unless the current screen is a Screen.
    override fun getCurrentWebViewScreen(): Screen? = getNavigator() as? Screen

    // The vendor directory's host calls
    override fun refreshProviders() = refreshTab(nativeTabIndex ?: 1)

    override fun selectProvidersGroup(groupId: Int) = selectVendorGroup(groupId)

    override fun setSelectedGroup(groupId: Int?) = selectVendorGroup(groupId)

    override fun selectBottomTab(index: Int) = changeTab(index)

    override fun openProvidersFragment(): Fragment? = openProvidersHomeFragment()

    override fun openProvidersHomeFragment(): Fragment? = createProvidersHub().also { navigationController.push(it, tag = "providersHubFragment") }

    // The hub built here is returned, while selectProvidersTab builds and places a second hub.
    override fun openProvidersTabFragment(index: Int): Fragment? = createProvidersHub().also { selectProvidersTab(index) }

    override fun openProvidersSearchFragment(): Fragment? = openVendorsSearch(null, null, null, null, nativeTabIndex ?: 1)

    // The bottom bars as the web pages scroll
    override fun getBottomBarVisibility(): Float = if (view.isBottomNavVisible()) 1f else 0f

    override fun setBottomBarTranslation(translation: Float) {
        view.getBottomNavigation().translationY = translation
        view.setFloatingButtonsTranslation(translation)
    }

    override fun setTabBarTranslation(translation: Float) {
        view.getTabBar().translationY = translation
        view.setSnackBarContainerTranslation(translation)
    }
    // endregion

    // region Helpers the members above call
    private val trackingHelper get() = view.trackingManager

    // Recomputed from the current screen on every read.
    private val jsInterfaceManager get() = getJavaScriptInterfaceManager()

    // Position of the first native tab, or null when there is none
    private val nativeTabIndex: Int? get() = lazyNativeTabIndex.value

    // The tab changeTab is selecting, while it selects it
    private var pendingTab: Int? = null

    private var isPendingReload = false

    // Only saved and restored with the instance state.
    private var currentDeepScreenIndex = 0

    private val notificationId = 0

    // The controller's current tab, read on each access.
    private val activeTab: Int get() = navigationController.getCurrentTabIndex()

    // When the view has no dialog, one is created and read again; the !! requires
    // createMessageDialog to leave one set.
    private val messageDialogInfo: MessageDialog
        get() = view.getMessagesDialog() ?: view.run { createMessageDialog(); getMessagesDialog()!! }

    private fun hasPendingTab() = pendingTab != null

    private fun pendingTabIndex() = pendingTab

    // Index of the first content tab, or null when there is none.
    private fun getInitialTabPosition(): Int? = mainTabs.indexOfFirst { it is MainTabWithContent }.takeIf { it != -1 }

    private fun getNavigationIndex() = lastTabWithContent

    private fun getSharedState() = view.sharedViewModel

    // Links clicked in the native screens open as any other link of the app
    private fun relayLink(url: String) = view.openLink(url)

    private fun handleGuestListAction(action: String) = view.openLink(action)

    private fun relayInboxCount(count: Int) = setUnreadCount(count)

    private fun setUnreadCount(count: Int) = moreMenu.updateUnreadCount(count)

    private fun relayRefresh() = view.refreshCurrentTab()

    private fun relayPushError(error: Throwable) = handlePermissionError(error)

    private fun relayError(error: Throwable) = handlePermissionError(error)

    private fun onDownloadError(error: Throwable) = handlePermissionError(error)

    // Reads the lateinit downloadListener, so it throws when no download starter has run yet.
    private fun getDownloadMode(): DownloadHelper.Listener = downloadListener

    private fun downloadFile(file: File, type: String, listener: DownloadHelper.Listener) = onDownloadCompleted(file, type, listener)

    private fun relayTabBadge(count: Int, ownerId: String?) = updateShortcutBadge(count, ownerId)

    private fun relayBadgeUpdate(count: Int, ownerId: String?) = updateShortcutBadgeDirect(count, ownerId)

    private fun isWebViewScreen(screen: NavigationScreen?) = screen is WebViewTab

    private fun isHomeScreen(screen: NavigationScreen?) = screen is HomeScreen

    // Beyond the null check, the screen itself does not matter; only fabVisible decides.
    private fun isFabVisibleFor(screen: NavigationScreen?) = screen != null && fabVisible

    // A plain substring test; a null URL gives false.
    private fun isSameSection(url: String?, section: String) = url?.contains(section) == true

    // The cast requires the tab to be a MainTabWithContent.
    private fun openWebTab(tab: WebTab, position: Int) = onMainTabClicked(tab as MainTabWithContent, position)

    // The position is found in mainTabs by equality, so it is the first equal tab's index.
    private fun openNativeTab(tab: NativeTab) = onMainTabClicked(tab as MainTabWithContent, mainTabs.indexOf(tab as MainTab))

    private fun openMenuTab() {
        // The same as reselecting the menu tab: chat closes and the more menu toggles.
        chat.close()
        getMoreMenu().toggleMenu()
    }

    private fun onNavbarLinkHandled() = updateWebView()

    private fun setConnectionChangesDisposable(disposable: Disposable) {
        connectionChangesDisposable = disposable
    }

    private fun setInteractive(interactive: Boolean) {
        // Writes active, the flag isProgrammaticTabChange reads; onPause sets it to false.
        active = interactive
    }

    private fun setLoadingFinished(finished: Boolean) {
        // false stores isBusy as true.
        isBusy = !finished
    }

    private fun resetUi() {
        noContent = null
        isRefreshing = false
    }

    private fun setResetDone() {
        isBusy = false
    }

    // A null URL stays null; otherwise the forceNoChat marker is added once.
    private fun buildMenuUrlFor(url: String?): String? = url?.let { appendForceNoChat(it) }

    private fun updateUserInfo(isLogged: Boolean, avatar: String?, numMessages: Int) {
        // The login state is passed as the string "true" or "false".
        userState.updateLoginState(isLogged.toString(), false)
        setUnreadCount(numMessages)
    }

    // The current screen, or null while it is the current tab's root.
    private fun getActiveSubScreen(): NavigationScreen? = getNavigator().takeIf { !navigationController.isCurrentScreenRoot(navigationController.getCurrentTab()) }

    // -1 when no root is a HierarchicalWebViewFragment.
    private fun getHierarchicalTabIndex() = navigationController.getRootEntries().indexOfFirst { it is HierarchicalWebViewFragment }

    private fun openInHierarchy(url: String, tabIndex: Int, forceReload: Boolean = false) {
        // With forceReload, the same view model loads the URL and then reloads.
        val webViewModel = (navigationController.getTabRootScreen(tabIndex) as? Screen)?.getWebViewModel()
        webViewModel?.loadUrl(url)
        if (forceReload) webViewModel?.reload()
    }

    // The JvmName keeps this nullable overload from clashing on the JVM with loadUrl(String, Int,
    // Boolean), which erases to the same signature. A null url does nothing.
    @JvmName("loadNullableUrl")
    private fun loadUrl(url: String?, tabIndex: Int = getSelectedTabIndex(), clearHistory: Boolean) {
        url?.let { loadUrl(it, tabIndex, clearHistory) }
    }

    // Turns the shown page's pull-to-refresh on or off
    private fun setPullToRefreshEnabled(enabled: Boolean, delayMillis: Long, jsInterface: JsInterfaceManager?) {
        // Runs after delayMillis on the main looper and acts on whatever screen is current then,
        // if it is a WebViewFragment.
        Handler(Looper.getMainLooper()).postDelayed({ (getNavigator() as? WebViewFragment)?.setPullToRefreshEnabled(enabled) }, delayMillis)
    }

    // Runs a page's callback with its data, a JSON value
    private fun runPendingCallback(callback: String, data: String) {
        // data is inserted as it is, so it must already be a JavaScript literal. A callback cb
        // with data [1,2] runs cb([1,2]);.
        getJavaScriptInterfaceManager()?.executeJavascript(null, "$callback($data);", null)
    }

    private fun relayUserAction(callback: String, json: String) = runPendingCallback(callback, json)

    private fun shouldPostJsResult(jsInterface: JsInterfaceManager?, visible: Boolean) = updateFab(jsInterface, visible)

    // Shows or hides the floating button a page asked for, after the delay given
    private inner class JsResultRunnable(val visible: Boolean, val jsInterface: JsInterfaceManager?, val delayMillis: Long) : Runnable {
        // There are two hops: runOnUiThread runs this, which then posts the change after
        // delayMillis. fabVisible changes only when that post runs.
        override fun run() {
            Handler(Looper.getMainLooper()).postDelayed({
                fabVisible = visible
                if (visible) view.showFloatingButton() else view.hideFloatingButtons()
            }, delayMillis)
        }
    }

    // A JSON message {"type": ..., "message": ...} shown as a snack bar of its type
    private class ShowJsonTask(val viewModel: MainViewModel, val json: String) : Runnable {
        override fun run() {
            // Malformed JSON or an unknown type shows nothing, and an empty message becomes null.
            val message = try { JSONObject(json) } catch (e: JSONException) { return }
            val type = NotificationSnackBar.Type.fromValue(message.optString("type")) ?: return
            viewModel.view.getActivityHost().runOnUiThread {
                viewModel.view.showSnackBar(message.optString("message").ifEmpty { null }, null, type)
            }
        }
    }

    // Once the page has logged in with the session's cookies, they are stored and the page reloads
    private class EnsureLoginCallback(val cookies: CookieManager, val webView: WebView, val session: AuthSession, val viewModel: MainViewModel) : ValueCallback<String> {
        /**
         * value, the script's result, is ignored; the cookies are saved and the page reloads
         * whatever it returned.
         */
        override fun onReceiveValue(value: String?) {
            CookieStore.saveCookies(EnvironmentUrls.webBaseUrl, EnvironmentUrls.domain, cookies)
            webView.reload()
        }
    }
    // endregion

    inner class PusherSubscriptionObserver : DisposableObserver<PusherSubscriptionEvent>() {
        /**
         * Lead and chat events go to their handlers; other event types are dropped.
         */
        override fun onNext(pusherSubscriptionEvent: PusherSubscriptionEvent) {
            if (pusherSubscriptionEvent is PusherSubscriptionEventLead) {
                handleLeadEvent(pusherSubscriptionEvent)
            } else if (pusherSubscriptionEvent is PusherSubscriptionEventChat) {
                handleChatEvent(pusherSubscriptionEvent)
            }
        }

        fun handleChatEvent(event: PusherSubscriptionEvent) {
            // Acts only on LOLLIPOP or later and while a NavigableScreen is current. A closed or
            // hidden chat is opened and configured first. The message is parsed with
            // Integer.parseInt for the count, so a non-numeric message throws
            // NumberFormatException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                event as PusherSubscriptionEventChat
                val conversation = event.conversation
                if (getNavigator() is NavigableScreen) {
                    val title = stripHtmlTags(conversation.title ?: "")
                    val viewChat: ChatView = getChatView()
                    if (ChatBotManager.isClosed || ChatBotManager.isHidden) {
                        viewChat.open()
                        val minimized = ChatBotManager.minimizedValue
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
            // One count fans out. The stored badge, the launcher badge and the unread count skip
            // while the URL carries the owner's auth solicitation; the menu message count skips
            // while the URL contains the owner id; the more menu's count always updates. leadRead
            // and newLead notify only when their URL is not shown and also refresh tabs, and other
            // types always notify.
            event as PusherSubscriptionEventLead

            relayTabBadge(event.data.count, event.data.ownerId)
            updateNumMessages(event.data.count, event.data.ownerId)
            relayBadgeUpdate(event.data.count, event.data.ownerId)

            if (MainTabsUseCase.isTasksTabEnabled()) {
                setUnreadCountIfAllowed(event.data.count, event.data.ownerId)
            }

            val title = event.data.title
            val message = event.data.message
            val url = event.data.url

            if (isLeadEvent(event)) {
                showNotificationIfHidden(title, message, url)
            } else {
                showNotificationAlways(title, message, url)
            }
            getMoreMenu().updateUnreadCount(event.data.count)

            if (isLeadEvent(event)) {
                sharedEvents.refreshTabs.value = Event(true)
            }
        }

        override fun onError(error: Throwable) {
            // Only a PusherSubscriptionException retries: after a 2 s sleep on a new thread,
            // showError is called with the error's message as the channel. Other errors end the
            // subscription with no retry.
            if (error is PusherSubscriptionException) {
                if (retryCount <= 3) {
                    Timber.tag("PUSHER_USERS").d(
                        "SUBSCRIBING -> There was an error. Retrying subscription %d",
                        retryCount
                    )
                    retryCount++
                    Thread(Runnable {
                        try {
                            Thread.sleep(2000)
                            showError(error.message)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }).start()
                } else {
                    Timber.tag("PUSHER_USERS").d("SUBSCRIBING -> Unrecoverable error. Reached maximum retries!")
                }
            }
        }

        override fun onComplete() {}

        fun stripHtmlTags(text: String): String {
            // Removes everything between < and >, then cuts the text to 105 characters plus "...".
            // <b>Hi</b> gives Hi, and a 110-character text keeps its first 105.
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
            // Only WebViewFragment entries among the stacked screens are told.
            if (TextUtils.isEmpty(url)) return
            val screens = navigationController.getStackedScreens()
            for (screen in screens) {
                if (screen is WebViewFragment) {
                    val webView = screen.getWebView()
                    webView?.notifyUrl(url)
                }
            }
        }

        /**
         * Show notification only if the related URL is not currently shown.
         */
        fun showNotificationIfHidden(title: String?, message: String?, url: String?) {
            // A null message skips the visibility check, but showNotification then shows nothing
            // because the message is empty. The URL is broadcast in every case.
            if (message != null) {
                if (!isUrlCurrentlyShown(url)) {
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
            // Needs both a title and a message, and the FAB must not be visible.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message) && !isFabVisible()) {
                view.showInAppNotification(title, message, InAppNotification.ActionButton.DEFAULT)
            }
        }

        /**
         * Check if the given URL matches the URL currently displayed in the active WebView.
         */
        fun isUrlCurrentlyShown(url: String?): Boolean {
            // On a web page, the URL must be supported and match the page's URL; on a native
            // screen only support is checked; any other screen gives false. A missing Screen or
            // web view counts as not shown.
            var matchedUrl = false
            val isShown = getNavigator().let {
                if (it is WebViewFragment) {
                    val navigationHost = getCurrentWebViewScreen() ?: return@let null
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
            if (isShown != null) matchedUrl = isShown
            return matchedUrl
        }

        fun isLeadEvent(event: PusherSubscriptionEventLead?): Boolean {
            // The inner return leaves the function directly. A null event or type gives false.
            return event?.data?.type?.let {
                return "leadRead" == it || "newLead" == it
            } ?: false
        }
    }

    companion object {
        /**
         * dispatchWebAction, loadWebPage and loadJavascriptPage compare their action strings with
         * these names.
         */
        private const val JAVASCRIPT = "JAVASCRIPT"
        private const val JAVASCRIPT_NAVBAR = "JAVASCRIPT_NAVBAR"
        private const val LINKING = "LINKING"
        private const val LINKING_NAVBAR = "LINKING_NAVBAR"
        private const val UPLOAD = "UPLOAD"
        private const val UPLOAD_NAVBAR = "UPLOAD_NAVBAR"
    }
}

// The deep link tracker under the names the view model calls it by
private fun DeepLinkTracker.pendingDeepLink() = url

/**
 * Writes the tracker's url, which pendingDeepLink reads back.
 */
private fun DeepLinkTracker.setDeepLinkUrl(deepLink: String?) { url = deepLink }

/**
 * The referrer is kept in the tracker's campaign property.
 */
private fun DeepLinkTracker.setReferrer(referrer: String?) { campaign = referrer }

// The tab opened for a pending deep link is the one its tracking waits for
private fun DeepLinkTracker.trackTabOpened(position: Int) { deepLinkId = position }

/**
 * refreshTab skips the tab's initial load while this is true.
 */
private fun DeepLinkTracker.isLoadingDeepLink(index: Int) = isMatching(index)

// The more menu's layout holds the login header
private val MainScreen.loginContainer: View get() = getMenuLayout()
