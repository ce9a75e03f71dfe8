package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import net.wellavik.core.core_domain_review.usecases.setappversion.SetAppVersionUC
import net.wellavik.core.core_domain_tracking.usecases.trackexperimentinfo.TrackExperimentInfoUC
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigationController
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.auth.FacebookAuthManager
import net.wellavik.launcher.auth.GoogleAuthManager
import net.wellavik.launcher.commons.legacycode.data.utils.UserData
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.MenuTab
import net.wellavik.launcher.data.entities.maintab.NativeTab
import net.wellavik.launcher.data.entities.maintab.WebTab
import net.wellavik.launcher.data.entities.maintab.no_content.NoContent
import net.wellavik.launcher.domain.managers.BranchManager
import net.wellavik.launcher.presentation.core.navigation.InnerNavigationDispatcher
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenuManager
import net.wellavik.launcher.presentation.screens.main.reviews.Reviews
import net.wellavik.launcher.presentation.screens.main.reviews.ReviewsManager
import net.wellavik.launcher.presentation.screens.main.userstate.UserStateManager
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.presentation.screens.webview.WebViewListener
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.tracking.utils.AnalyticsUtils
import net.wellavik.launcher.utils.ContactsManager
import net.wellavik.launcher.utils.DeepLinkManager
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.LauncherUtils
import net.wellavik.launcher.utils.UploadManager
import net.wellavik.launcher.utils.UrlManager
import net.wellavik.libraries.android.extensions.gone
import net.wellavik.libraries.android.extensions.visibleOrGone
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_realtime.client.RealtimeClient
import net.wellavik.libraries.lib_session.interfaces.SessionManager
import net.wellavik.libraries.lib_session.usecases.addnewsession.AddNewSessionUC
import net.wellavik.libs.lib_preferences.PreferencesManager
import net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.gettrackexperimentinfodone.GetTrackExperimentInfoDoneUC
import net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.savetrackexperimentinfodone.SaveTrackExperimentInfoDoneUC
import net.wellavik.libs.lib_pusher.PusherClient
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableManager
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableManagerImpl
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.features.inbox.presentation.fragments.inboxhome.InboxHomeFragment
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.lib.legacy.LegacyListener
import net.wellavik.planner.multi.guestlist.presentation.fragments.home.GuestListFragment
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf

/**
 * View model of the main screen: holds the tabs and opens the inbox and guest list screens.
 */
public class MainViewModel(
    private val setAppVersionUC: SetAppVersionUC,
    private val consentManager: ConsentManager,
    private val context: Context,
    private val mView: MainView,
    private val reviews: Reviews,
    private val moreMenuManager: MoreMenuManager,
    private val reviewsManager: ReviewsManager,
    private val userStateManager: UserStateManager,
    private val chatManager: ChatManager,
    private val loginDialogManager: LoginDialogManager,
    private val analyticsUtils: AnalyticsUtils,
    private val geolocationManager: GeolocationManager,
    private val branchManager: BranchManager,
    private val downloadHelper: DownloadHelper,
    private val contactsManager: ContactsManager,
    private val innerNavigationDispatcher: InnerNavigationDispatcher,
    private val plannerDeepNavigationController: PlannerDeepNavigationController,
    private val deepLinkTracker: DeepLinkTracker,
    private val deepLinkManager: DeepLinkManager,
    private val urlManager: UrlManager,
    private val uploadManager: UploadManager,
    private val realtimeClient: RealtimeClient,
    private val trackExperimentInfoUC: TrackExperimentInfoUC,
    private val getTrackExperimentInfoDoneUC: GetTrackExperimentInfoDoneUC,
    private val saveTrackExperimentInfoDoneUC: SaveTrackExperimentInfoDoneUC,
    private val reviewsViewModel: ReviewsViewModel,
    private val pusherClient: PusherClient,
    private val sharedEvents: SharedEvents,
    private val addNewSessionUC: AddNewSessionUC,
    private val surveyManager: SurveyManager,
) : ViewModel(), MainViewModelContract, RxDisposableManager by RxDisposableManagerImpl(),
    WebViewListener, LegacyListener,
    ConnectionAware, KoinComponent {
    private var hasPendingLoad = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    var isPageReady = false
    private var noContent: NoContent? = null
    private var active: Boolean = false
    private var isRefreshing = false
    // Reading this lateinit property, or downloadType, before it is assigned throws
    // UninitializedPropertyAccessException.
    override lateinit var downloadResultListener: DownloadHelper.DownloadResultListener

    private lateinit var downloadType: String

    var intent: Intent? = null
    var currentTabIndex = 0
    var inboxTabIndex = 0

    var chatTabIndex = 0
    private var connectionChangesDisposable: Disposable? = null
    private var isPusherConnected = false
    private var pendingUrl: Pair<String, Boolean>? = null
    private var isTabChangeLocked = false

    private val lazyCheckListFragment: Lazy<CheckListFragment> = lazy { CheckListFragment() }
    private val authGatewaySubject: Lazy<PublishSubject<Boolean>> = lazy { PublishSubject.create<Boolean>() }

    // This runs before the properties declared below it are assigned, because Kotlin runs
    // initializers and init blocks in declaration order. Anything setupObservers or
    // setupSubscriptions reads must be declared above this block.
    init {
        setupObservers()
        setupSubscriptions()
    }

    private val lazyProviders: Lazy<ForgotProviderHelper> = inject<ForgotProviderHelper>()
    private val koinSessionLazy: Lazy<SessionManager> = inject<SessionManager>()
    private val koinPrefsLazy: Lazy<PreferencesManager> = inject<PreferencesManager>()
    private val launcherUtils: Lazy<LauncherUtils> = inject<LauncherUtils>()
    private val mainViewModelHelper: Lazy<MainViewModelHelper> = inject<MainViewModelHelper>()
    // The parameters lambda runs at first access, so the activity passed is the one current at
    // that time, not at construction.
    private val facebookAuthManager: Lazy<FacebookAuthManager> =
        inject<FacebookAuthManager> { parametersOf(mView.getActivity()) }
    private val googleAuthManager: Lazy<GoogleAuthManager> =
        inject<GoogleAuthManager> { parametersOf(mView.getActivity()) }
    val lazyDisposables: Lazy<RxDisposableManagerImpl> = lazy { RxDisposableManagerImpl() }

    // Position of the first tab of each kind, or null when there is none
    private val badgeCount: Lazy<Int?> =
        lazy { mainTabs.indexOfFirst { it is MenuTab }.takeIf { it != -1 } }
    // Both lazies are cached on first access. With tabs Web, Native, Menu this holds 1 and
    // badgeCount holds 2. Later changes to mainTabs are not reflected.
    private val lazyInboxIndex: Lazy<Int?> =
        lazy { mainTabs.indexOfFirst { it is NativeTab }.takeIf { it != -1 } }
    private val progressDialog: Lazy<ProgressDialog> = lazy { ProgressDialog(context) }
    private val lazyPhotoHelper: Lazy<PhotoHelper> = lazy { PhotoHelper() }

    private var retryCount: Int = 1

    // This runs after the injected lazies above are assigned, so it is the earliest point where
    // they can be used. Registering here hands this object to userState and chat before
    // construction finishes.
    init {
        userState.addListener(this)
        chat.addListener(this)
    }

    private var isBusy = true

    override val isLoggedIn: Boolean
        get() = isPageReady

    private fun updateCalendar(state: Boolean) {
        val view = mView
        // The FABs are shown only when state is false and chat is enabled. The loading view is
        // hidden in every case.
        val shouldShowFabs = !state && chat.isEnabled()
        view.getFab().visibleOrGone(shouldShowFabs)
        view.getFabLabel().visibleOrGone(shouldShowFabs)
        view.getLoadingView().gone()
    }

    override fun showFragmentBadge(tabPosition: Int?) {
        if (tabPosition != null) {
            val navigationController = plannerDeepNavigationController
            val inboxFragment = navigationController.currentFragment() as? InboxHomeFragment
            // When the current fragment is not an InboxHomeFragment, no tab is selected, but the
            // controller is still reset below.
            inboxFragment?.selectTab(tabPosition)
            navigationController.reset()
        } else {
            // In this branch tabPosition is always null, so the new fragment opens with no
            // preselected tab.
            val fragment = InboxHomeFragment.newInstance(
                UserData.getInstance().userId,
                tabPosition,
                ::updateCalendar,
                { relayUserId(it) },
                ::relayInboxCount
            )
            plannerDeepNavigationController.navigate(fragment, tag = "inboxHomeFragment")
        }
    }

    fun updateNumMessages(messages: Int, folderTag: String) {
        // The menu badge is updated only when the user is not already in the folder named by
        // folderTag.
        val folderNotIn = !isSameSection(mView.getCurrentSection(), folderTag)
        if (folderNotIn) {
            val userMenuHelper = moreMenu.getUserMenuHelper()
            val userMenu = userMenuHelper.getUserMenu()
            if (userMenu != null) {
                userMenu.setNumMessages(messages)
            }
            // notifyChanged runs even when there is no user menu to update.
            userMenuHelper.notifyChanged()
        }
    }

    // Taps are ignored while the activity is finishing. The position must be a valid index of
    // mainTabs, or the lookup throws.
    fun openTab(position: Int) {
        if (!mView.getActivity().isFinishing) {
            // The when is a statement, so a MainTab subtype not listed here does nothing.
            when (val tab: MainTab = mainTabs[position]) {
                is WebTab -> openWebTab(tab, position)
                is NativeTab -> openNativeTab(tab)
                is MenuTab -> openMenuTab()
            }
        }
    }

    // Each read builds a new GuestListFragment and navigates to it, so reading this property has a
    // side effect. With the new navigation flag on, the last argument is true only when
    // nativeTabIndex is null; otherwise it is always true.
    override val guestListFragment: Fragment
        get() {
            val fragment = GuestListFragment.newInstance(
                UserData.getInstance().userId,
                null,
                this,
                { relayUserId(it) },
                if (FeatureFlags.isNewNavigationEnabled()) nativeTabIndex == null else true
            )
            plannerDeepNavigationController.navigate(fragment, tag = "guestListFragment")
            return fragment
        }
}
