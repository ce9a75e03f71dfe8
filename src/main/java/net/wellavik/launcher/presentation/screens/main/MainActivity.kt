/*
 * Hosts the launcher's main screen. It inflates the main layout and hands its views and callbacks
 * to an injected MainView view model through MainViewComponents. It passes lifecycle, back,
 * new-intent and state-saving callbacks to that view model, and handles activity and permission
 * results itself by request code. initializeObservers subscribes to LiveData from SharedViewModel,
 * SharedEvents and HttpCallEvents, and turns each event into a view change, a navigation, a
 * tracking call or a snack bar. URLs pass through openLink or openUrl, where NavigationHelper may
 * claim them; otherwise they fall back to the current web view, the browser or ExternalActivity.
 * Tab and back-stack state lives in PlannerDeepNavigation, which onCreate binds to the fragment
 * container before the view model starts.
 */
package net.wellavik.launcher.presentation.screens.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.cpiz.android.bubbleview.BubbleTextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.makeramen.roundedimageview.RoundedImageView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.net.MalformedURLException
import java.util.Timer
import java.util.TimerTask
import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.framework.network.NetworkAware
import net.wellavik.launcher.MainApplication
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.data.utils.DeepLinks
import net.wellavik.launcher.commons.domain.managers.RemoteConfigManager
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.commons.legacycode.data.utils.SessionManager
import net.wellavik.launcher.commons.utils.ConnectionUtils
import net.wellavik.launcher.commons.utils.CountdownHelper
import net.wellavik.launcher.commons.utils.FacebookSdkHelper
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.commons.utils.KeyboardUtils
import net.wellavik.launcher.commons.utils.NotificationBarPreferences
import net.wellavik.launcher.databinding.ActivityMainBinding
import net.wellavik.launcher.environment.providers.EnvironmentDetector
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.helpers.AnimatedExpandableListView
import net.wellavik.launcher.presentation.base.mvvm.BaseMvvmView
import net.wellavik.launcher.presentation.base.mvvm.SharedViewModel
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.WebViewContainer
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.customviews.tools.planning.ToolsDialogConfig
import net.wellavik.launcher.presentation.customviews.tools.planning.views.ToolsBottomSheet
import net.wellavik.launcher.presentation.homescreen.HomeScreen
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.main.model.MainViewState
import net.wellavik.launcher.presentation.screens.main.reviews.ReviewsViewContract
import net.wellavik.launcher.presentation.screens.main.updateappalert.UpdateAppAlertViewContract
import net.wellavik.launcher.presentation.screens.main.updateappalert.UpdateAppAlertViewModel
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainViewComponents
import net.wellavik.launcher.presentation.screens.providers.ProvidersFragmentHost
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.launcher.presentation.screens.providers.filters.FiltersActivity
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment
import net.wellavik.launcher.presentation.screens.webview.BottomBarInterface
import net.wellavik.launcher.presentation.screens.webview.GeolocationManager
import net.wellavik.launcher.presentation.utils.DeviceUtils
import net.wellavik.launcher.presentation.utils.ForegroundBackgroundListener
import net.wellavik.launcher.presentation.utils.ImageTarget
import net.wellavik.launcher.presentation.vendors.filters.expanded.FiltersExpandedActivity
import net.wellavik.launcher.tracking.nonfatalerrors.ApiErrorReporter
import net.wellavik.launcher.tracking.utils.TrackingHelper
import net.wellavik.launcher.utils.DisplayUtils
import net.wellavik.launcher.utils.ImageCaptureHelper
import net.wellavik.launcher.utils.PendingFileDownload
import net.wellavik.launcher.utils.PendingImageSave
import net.wellavik.launcher.utils.PermissionUtils
import net.wellavik.launcher.utils.PermissionsHelper
import net.wellavik.launcher.utils.RootViewProvider
import net.wellavik.launcher.utils.UrlNormalizer
import net.wellavik.launcher.views.dialogs.MessageDialog
import net.wellavik.libraries.android.classes.MediaStoreUtils
import net.wellavik.libraries.android.classes.MediaType
import net.wellavik.libraries.android.extensions.getColorCompat
import net.wellavik.libraries.android.extensions.getDrawableCompat
import net.wellavik.libraries.android.extensions.gone
import net.wellavik.libraries.android.extensions.hasNetworkConnection
import net.wellavik.libraries.android.extensions.invisible
import net.wellavik.libraries.android.extensions.openInBrowser
import net.wellavik.libraries.android.extensions.visible
import net.wellavik.libraries.android.extensions.visibleOrGone
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.libraries.base.interfaces.JsonConverterContract
import net.wellavik.libraries.httpclient.client.HttpCallSummary
import net.wellavik.libraries.lib_design_system.extension.showBadge
import net.wellavik.libraries.lib_events.implementations.HttpCallEvents
import net.wellavik.libraries.lib_events.interfaces.SharedEvents
import net.wellavik.libraries.lib_events.model.Event
import net.wellavik.libraries.lib_session.interfaces.SessionManager as SessionCounter
import net.wellavik.libs.lib_oauth.managers.callback.OAuthCallbackManager
import net.wellavik.libs.lib_pusher.AppPusher
import net.wellavik.navigation_structure.interfaces.TabScreen
import net.wellavik.notifications.InAppNotification
import net.wellavik.notifications.NotificationBar
import net.wellavik.notifications.NotificationSnackBar
import net.wellavik.notifications.SnackBarConfig
import net.wellavik.notifications.SnackBarFactory
import net.wellavik.planner.android.managers.media.MediaFilesManager
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.features.debug_options.DebugOptionsManager
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.features.widgets.providers.countdown.CountdownWidgetProvider
import net.wellavik.planner.features.widgets.providers.countdown.MediumCountdownWidgetProvider
import net.wellavik.planner.features.widgets.providers.countdown.SmallCountdownWidgetProvider
import net.wellavik.planner.libs.lib_consent.managers.ConsentManager
import net.wellavik.planner.multi.auth.activities.auth.contract.AuthContract
import net.wellavik.planner.ui.activities.external.ExternalActivity
import net.wellavik.planner.ui.extensions.safePerformClick
import net.wellavik.planner.ui.fragments.linkslayer.LinksLayerDialog
import net.wellavik.planner.ui.fragments.linkslayer.model.LinksLayerModel
import net.wellavik.planner.ui.fragments.modalwebview.ModalWebViewDialogFragment
import net.wellavik.planner.ui.fragments.modalwebview.ModalWebViewListener
import net.wellavik.planner.ui.fragments.modalwebview.ModalWebViewSetupListener
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import timber.log.Timber

/**
 * One instance fills every listed contract, so it is passed twice at the start of
 * MainViewComponents and serves as provider host, reviews view, update-alert view and JSON
 * converter at once.
 */
class MainActivity :
    AppCompatActivity(),
    MainScreen,
    ProvidersFragmentHost,
    ConnectionAware,
    NetworkAware,
    ReviewsViewContract,
    BaseMvvmView,
    UpdateAppAlertViewContract,
    JsonConverterContract {

    /**
     * Set in onCreate before any view is read. Every accessor below that goes through it throws if
     * called earlier, which is why isViewBindingInitialized is exposed.
     */
    private lateinit var viewBinding: ActivityMainBinding

    /**
     * Built on demand by createMessageDialog, set back to null by clearMessageDialog, and
     * dismissed in onDestroy.
     */
    private var messageDialog: MessageDialog? = null
    /**
     * Records the visibility last chosen by onRootScreen or onNotRootScreen. The keyboard handler
     * can hide the bottom navigation view without changing this flag, so the two can differ.
     */
    private var bottomNavVisible = false
    /**
     * Set by the lock floating-buttons event and cleared by the unlock event. While it is true,
     * setFloatingButtonsTranslation ignores scroll-driven offsets, so the lifted buttons stay
     * where liftFloatingButtons put them.
     */
    private var isPanelLocked: Boolean = false
    /**
     * The first child of android.R.id.content is the view given to setContentView, here the
     * binding root. Because it is lazy, it must first be read after onCreate has set the content;
     * before that the child is missing and the cast fails.
     */
    override val contentContainer: ViewGroup by lazy {
        (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
    }
    /**
     * Evaluated once on first read, so it keeps the panel state from that moment and does not
     * follow later slides.
     */
    private val panelState: SlidingUpPanelLayout.PanelState by lazy { getSlidingPanel().panelState }

    override val loginDialog: LoginDialogManager by lazy { LoginDialogManager(this) }
    /**
     * Scoped to this activity through ViewModelProvider, so fragments that ask this activity for
     * SharedViewModel get the same instance, and it survives configuration changes.
     */
    override val sharedViewModel: SharedViewModel by lazy {
        ViewModelProvider(this).get(SharedViewModel::class.java)
    }
    /**
     * Read by updateKeyboardVisibility, which leaves the bottom bars alone while the login dialog
     * is up.
     */
    override val isLoginDialogShown: Boolean
        get() = loginDialog.isShowing()

    /**
     * Casts the injected view model, so that view model must also implement BottomBarInterface or
     * the first read throws ClassCastException.
     */
    override val bottomBar: BottomBarInterface by lazy { viewModel as BottomBarInterface }
    /**
     * Holds the intent the activity had on first read, which is in onCreate. Later intents reach
     * the view model through onNewIntent instead.
     */
    override val launchIntent: Intent by lazy { intent }
    /**
     * Koin resolves this lazily on first access, building MainViewComponents at that moment from
     * views in the binding. The first access therefore has to come after the layout is inflated.
     * The lambdas refer back to viewModel itself, which works because they only run after
     * injection has finished.
     */
    override val viewModel: MainView by inject {
        parametersOf(
            MainViewComponents(
                this,
                this,
                getMenuItems(),
                getSlidingPanel(),
                { menu: UserMenu -> viewModel.onUserMenuLoaded(menu) },
                { url: String? -> viewModel.navigateToUrl(url) },
                { url: String? -> viewModel.navigateToUrl(url) },
                {
                    // This callback shows the floating button and then loads the simple-login page
                    // under the environment's web base URL in the current navigation.
                    showFloatingButton()
                    viewModel.navigateToUrl(EnvironmentUrls.webBaseUrl + "/com-SimpleLogin.php")
                },
                getBubblePusher(),
                getPusherImageView(),
                getBadgePusher(),
                { jsonString: String -> viewModel.handleJsonMessage(jsonString) },
            ),
        )
    }
    /**
     * Each injected dependency below is resolved by Koin on first use, not when the activity is
     * constructed.
     */
    private val navigationHelper: NavigationHelper by inject()
    override val trackingManager: TrackingHelper by inject()
    private val geolocationManager: GeolocationManager by inject()
    private val sharedEvents: SharedEvents by inject()
    private val deepNavigation: PlannerDeepNavigation by inject()
    private val nonFatalErrors: ApiErrorReporter by inject()
    private val imageCaptureHelper: ImageCaptureHelper by inject()
    private val debugOptions: DebugOptionsManager by inject()
    /**
     * Built on first use by ReviewsViewModelProvider, with this activity and two null arguments.
     */
    override val reviewsViewModel: ReviewsViewModel by lazy(ReviewsViewModelProvider(this, null, null))
    override val updateAppAlertViewModel: UpdateAppAlertViewModel by inject()
    private val consentManager: ConsentManager by inject()
    private val pusher: AppPusher by inject()
    private val oauthCallback: OAuthCallbackManager by inject()
    val surveyManager: SurveyManager by inject()
    /**
     * The no-internet snack bar; null means none is built. hideNoInternetSnackBar resets it to
     * null, so the next loss of connection builds a fresh one.
     */
    private var snackBar: NotificationSnackBar? = null
    /**
     * The last notification bar built by setupNotificationBar. It is kept after being hidden so
     * showNotificationBar can show it again without rebuilding.
     */
    private var notificationBar: NotificationBar? = null
    /**
     * Kept so onDestroy can remove the observer from the process-wide lifecycle, which outlives
     * this activity.
     */
    private var foregroundListener: ForegroundBackgroundListener? = null
    /**
     * Assigned by showModalWebView. modalWebViewListener dismisses it, and that listener is only
     * given to fragments created there, so the field is set before the listener runs.
     */
    private lateinit var modalWebViewDialogFragment: ModalWebViewDialogFragment
    private val modalWebViewListener =
        object : ModalWebViewListener {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String?,
            ): Boolean {
                // Closes the modal once the web flow goes back to the tools main page
                if (url?.contains("/tools/Main") == true) {
                    // The close event goes out before the dismiss so observers learn the modal
                    // flow ended. Returning true stops the WebView from loading the matched URL,
                    // for example ".../tools/Main?step=2".
                    sharedEvents.getCloseModalEvent().postValue(Event(true))
                    modalWebViewDialogFragment.dismiss()
                    return true
                }
                // Any other URL, including null, loads normally in the modal.
                return false
            }
        }

    private val modalWebViewSetupListener =
        object : ModalWebViewSetupListener {
            override fun onWebViewCreated(webView: WebView) {
                // Tags each modal WebView with the current connection type as soon as it is
                // created, before it loads anything.
                ConnectionUtils.setConnectionType(webView, getConnectionType())
            }
        }
    private val countdownHelper: CountdownHelper by lazy { CountdownHelper(this) }
    /**
     * Registered in a field initializer so the registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. A null result is ignored, and only a non-null
     * one reaches the view model.
     */
    private val launchLoginActivity = registerForActivityResult(AuthContract()) { result ->
        result?.let {
            viewModel.onAuthResult(it)
        }
    }

    /**
     * Starts at 0, so a first tab-selected event carrying 0 counts as unchanged and does not
     * trigger the bottom-navigation visibility update.
     */
    private var lastTabIndex = 0

    // region lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup order: content view, then views, root registration and first view model access,
        // then observers, then navigation binding, and finally view model start-up.
        super.onCreate(savedInstanceState)

        viewBinding = ActivityMainBinding.inflate(layoutInflater)
        // Views must exist before anything below reads the binding or triggers the view model's
        // injection.
        setContentView(viewBinding.root)
        initializeViews()
        // Registers the binding root in RootViewProvider so code outside this activity can reach
        // the root layout.
        RootViewProvider.setRootView(getRootLayout())
        // This is the first read of viewModel, so Koin builds it here with the components listed
        // in its field.
        observeViewState(viewModel)
        // Observers are registered before the view model initializes. LiveData holds values until
        // the activity is at least STARTED, so events emitted by initialize and loadInitialData
        // still reach these handlers.
        initializeObservers()
        registerOnCompanyAppPusher()
        checkAppUpdate(this)
        // Binds deep navigation to the fragment manager and the container layout before the view
        // model initializes and handles the launch intent below.
        deepNavigation.init(supportFragmentManager, R.id.containerLayout)
        val rootLayout = getRootLayout()
        // A keyboard opening or closing changes the root layout's bounds, so every layout pass
        // re-checks keyboard visibility.
        rootLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateKeyboardVisibility()
        }
        // initialize comes first, then the launch intent is handled, then initial data is loaded,
        // and finally the detected environment is set.
        viewModel.initialize()
        viewModel.handleLaunchIntent(launchIntent)
        viewModel.loadInitialData()
        viewModel.setEnvironment(EnvironmentDetector.detect(MainApplication.getAppContext()))
        // Attached here and detached in onDestroy.
        debugOptions.attach(this, layoutInflater)

        registerForegroundListener()
        // Reads this activity's current intent directly, and removes the widget flag it found so
        // the same intent object is not tracked twice.
        trackWidgetOpening(intent)
        showLinksLayerAfterSignUp()
    }

    override fun onPause() {
        super.onPause()

        // Each lifecycle callback calls super first and then forwards to the view model.
        // onSaveInstanceState is the exception: there the view model writes before super saves the
        // bundle.
        viewModel.onPause()
    }

    override fun onStart() {
        super.onStart()

        viewModel.onStart()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intentData: Intent?,
    ) {
        // The first check below stands on its own and the rest form one else-if chain, so a result
        // can match one entry of each. OAuth handling at the end runs for every result.
        super.onActivityResult(requestCode, resultCode, intentData)
        // Request code 100 is used by both openGallery and openCamera. The helper receives the
        // current screen's web view, or null, together with the result code and data.
        if (requestCode == 100) {
            imageCaptureHelper.onActivityResult(
                this,
                viewModel.getCurrentWebViewScreen()?.getWebView(),
                resultCode,
                intentData,
            )
        }

        // Filter results carry an action: "native_filter" applies the returned group, sector and
        // title to a vendors fragment, and "native_detail" opens the returned detail URL.
        if (requestCode == FiltersActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK && intentData != null) {
                val intentAction: String? = intentData.action
                val intentExtras: Bundle? = intentData.extras
                if (intentAction != null && intentExtras != null) {
                    if (intentAction == "native_filter") {
                        // When no vendors fragment is found, openVendorsSearch creates one on the
                        // providers tab from the same extras, and the filter is then applied in
                        // both cases.
                        var vendorsFragment = findVendorsFragment()
                        if (vendorsFragment == null) {
                            vendorsFragment = openVendorsSearch(
                                intentExtras.getString("title", ""),
                                intentExtras.getString("groupId", null),
                                intentExtras.getString("sectorId", null),
                                null,
                                deepNavigation.getProvidersTabIndex(),
                            )
                        }

                        vendorsFragment.applyNativeFilter(
                            intentExtras.getString("groupId", null),
                            intentExtras.getString("sectorId", null),
                            intentExtras.getString("title", ""),
                            intentExtras.getBoolean("close_detail", false),
                        )
                    } else if (intentAction == "native_detail") {
                        // With deep navigation on, the detail opens on the providers tab's index;
                        // with it off, on fixed tab index 1.
                        if (FeatureFlags.isDeepNavigationEnabled()) {
                            navigateToUrl(
                                intentExtras.getString("detail"),
                                deepNavigation.getProvidersTabIndex(),
                            )
                        } else {
                            navigateToUrl(
                                intentExtras.getString("detail"),
                                1,
                            )
                        }
                    }
                }
            }
        } else if (requestCode == FiltersExpandedActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK && intentData != null) {
                val intentExtras = intentData.extras
                if (intentExtras != null) {
                    if (intentData.action == "native_detail") {
                        if (FeatureFlags.isDeepNavigationEnabled()) {
                            navigateToUrl(
                                intentExtras.getString("detail"),
                                deepNavigation.getProvidersTabIndex(),
                            )
                        } else {
                            navigateToUrl(
                                intentExtras.getString("detail"),
                                1,
                            )
                        }
                    } else {
                        // Every action other than "native_detail", including a null action, falls
                        // through here to apply the returned filter map.
                        val vendorsFragment = findVendorsFragment() ?: openVendorsSearch(
                            intentExtras.getString("title", ""),
                            intentExtras.getString("groupId", null),
                            intentExtras.getString("sectorId", null),
                            null,
                            deepNavigation.getProvidersTabIndex(),
                        )
                        val clearAll = intentExtras.getBoolean("result_clear_all", false)
                        @Suppress("UNCHECKED_CAST")
                        val filters = intentExtras.getSerializable("result") as Map<String, Any>?
                        vendorsFragment.applyResultFilters(filters ?: emptyMap(), clearAll)
                    }
                }
            }
        } else if (requestCode == 770 && resultCode == RESULT_OK) {
            // Codes 770, 771 and 772 differ only in the ImageTarget paired with the raw result
            // intent, so the observer knows where the picked image goes. Results that are not OK
            // are dropped.
            sharedViewModel.getImagePickedEvent().value = Event(Pair(intentData, ImageTarget.COVER))
        } else if (requestCode == 771 && resultCode == RESULT_OK) {
            sharedViewModel.getImagePickedEvent().value = Event(Pair(intentData, ImageTarget.USER_AVATAR))
        } else if (requestCode == 772 && resultCode == RESULT_OK) {
            sharedViewModel.getImagePickedEvent().value = Event(Pair(intentData, ImageTarget.PARTNER_AVATAR))
        } else if (requestCode == 102) {
            // Refresh countdown
            refreshCountdown()
        } else if (requestCode == 654) {
            // Code 654 reports false to the view model for any result code.
            viewModel.onTermsResult(false)
        } else if (requestCode == 301 && resultCode == RESULT_OK) {
            // Codes 301 and 401 forward the data only on RESULT_OK. Code 501 forwards it for any
            // result code, even when the data is null.
            sharedEvents.getSelectionResultEvent().postValue(Event(intentData))
        } else if (requestCode == 401 && resultCode == RESULT_OK) {
            sharedEvents.getEditResultEvent().postValue(Event(intentData))
        } else if (requestCode == 501) {
            sharedEvents.getFormResultEvent().postValue(Event(intentData))
        }
        // Runs after all the branches above for every request code, so the OAuth manager sees
        // every result, including ones already handled.
        oauthCallback.onActivityResult(requestCode, resultCode, intentData)
    }

    override fun onBackPressed() {
        // Each press logs a Firebase event carrying the current tab as a string before anything
        // else happens.
        val bundle = Bundle()
        bundle.putString("currentTab", deepNavigation.getCurrentTab().toString())
        FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent("onBackPressed", bundle)
        // With the old login flow and the more menu open, back only closes the menu; otherwise the
        // view model decides, and it can fall back to performDefaultBack.
        if (!FeatureFlags.isNewLoginFlow() && viewModel.getMoreMenu().isOpen()) {
            viewModel.getMoreMenu().close()
        } else {
            viewModel.onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent goes only to the view model; launchIntent still holds the one from
        // onCreate.
        viewModel.onNewIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view model writes its state into the bundle before super saves it.
        viewModel.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        viewModel.onRestoreInstanceState(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        viewModel.onStop()
    }

    override fun onDestroy() {
        // Closes the dialog and ends the view model, debug options, pusher and process observer
        // before super tears down the activity.
        messageDialog?.dismiss()
        viewModel.onDestroy()
        debugOptions.detach()
        pusher.disconnect()
        // Without this removal, the process lifecycle would keep calling into a destroyed activity
        // when the app returns to the foreground.
        foregroundListener?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Starts as true, so request codes not matched below never show the denial toast.
        var permissionsResult = true

        when (requestCode) {
            0 -> {
                // Code 0 only reports the combined grant result to the view model as the calendar
                // permission result.
                permissionsResult = PermissionUtils.checkGrantResults(grantResults)
                viewModel.onCalendarPermissionResult(permissionsResult)
            }
            // Code 1 checks the current system grant for both CAMERA and WRITE_EXTERNAL_STORAGE;
            // grantResults only decide the toast. The camera opens only when both are held at this
            // moment.
            1 -> {
                permissionsResult = PermissionUtils.checkGrantResults(grantResults)
                if (ContextCompat.checkSelfPermission(
                        MainApplication.getAppContext(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        MainApplication.getAppContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    openCamera()
                }
            }
            2 -> {
                // Code 2 lets PermissionsHelper evaluate the grants and take any contacts
                // follow-up. Its boolean return decides the toast.
                permissionsResult = PermissionsHelper.onContactsPermissionResult(this, grantResults)
            }
            3 -> {
                // Code 3 opens the gallery only when external storage write is granted right now,
                // whatever the request's own grant array says.
                permissionsResult = PermissionUtils.checkGrantResults(grantResults)
                if (ContextCompat.checkSelfPermission(
                        MainApplication.getAppContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    openGallery()
                }
            }
            GeolocationManager.REQUEST_CODE -> {
                // The geolocation request code delegates to PermissionsHelper together with the
                // geolocation manager, which receives the outcome.
                permissionsResult =
                    PermissionsHelper.onLocationPermissionResult(this, geolocationManager, grantResults)
            }
            5 -> {
                permissionsResult = PermissionUtils.checkGrantResults(grantResults)
                if (ContextCompat.checkSelfPermission(
                        MainApplication.getAppContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // With storage granted, the kind of pending action decides between a download
                    // and an image save. Any other pending action, or none, does nothing.
                    if (viewModel.getPendingFileAction() is PendingFileDownload) {
                        viewModel.downloadPendingFile()
                    } else if (viewModel.getPendingFileAction() is PendingImageSave) {
                        viewModel.savePendingImage()
                    }
                }
            }
            30 -> {
                // Codes 30 and 40 only post a denied event, for events and contacts respectively,
                // when a grant is missing; a full grant posts nothing.
                permissionsResult = PermissionUtils.checkGrantResults(grantResults)
                if (!permissionsResult) {
                    sharedEvents.getEventsPermissionDenied().postValue(Event(true))
                }
            }
            40 -> {
                permissionsResult = PermissionUtils.checkGrantResults(grantResults)
                if (!permissionsResult) {
                    sharedEvents.getContactsPermissionDenied().postValue(Event(true))
                }
            }
            in 701..706 -> {
                // Covers every code from 701 to 706 inclusive. The denied event carries the exact
                // code, for example 703, so its observer can tell which request failed.
                permissionsResult = PermissionUtils.checkGrantResults(grantResults)
                if (!permissionsResult) {
                    sharedViewModel.getPermissionDeniedEvent().value = Event(requestCode)
                }
            }
        }

        // One toast for any denial from the branches above, shown with the application context.
        if (!permissionsResult) {
            Toast
                .makeText(
                    MainApplication.getAppContext(),
                    MainApplication.getAppContext().getString(R.string.toast_error_permissions),
                    Toast.LENGTH_SHORT,
                ).show()
        }
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // API levels 21 to 25 skip the override configuration
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
            Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
        ) {
            // Outside that API range, the override is passed on to the normal implementation.
            super.applyOverrideConfiguration(overrideConfiguration)
        }
    }
    // endregion

    // region views
    override fun getActivityHost(): AppCompatActivity = this

    /**
     * A tag of "pencil_nomargin", matched ignoring case, with create-post and forum both enabled,
     * selects the centred label: for example "PENCIL_NOMARGIN" matches, while null or any other
     * tag returns the floating action button. Each call replaces the returned view's click
     * listener.
     */
    override fun findFloatingView(tag: String?): View {
        val floatingView: View
        if (tag.equals("pencil_nomargin", ignoreCase = true) &&
            RemoteConfigManager.isCreatePostEnabled() &&
            FeatureFlags.isForumEnabled()
        ) {
            // runOnUiThread runs the block at once when called from the UI thread and posts it
            // otherwise, so the label may be set up after the view is returned.
            runOnUiThread {
                val drawable = getActivityHost().getDrawableCompat(R.drawable.ic_edit_post)
                if (drawable != null) {
                    // setCompoundDrawables uses the drawable's own bounds, so they are set to a
                    // 16dp square first; without bounds the icon would not be drawn.
                    val size = DisplayUtils.dpToPx(16f)
                    drawable.setBounds(0, 0, size, size)
                }
                viewBinding.includeFloatingButtonsSection.floatingCenterTextView.run {
                    setCompoundDrawables(drawable, null, null, null)
                    text = "Crear debate"
                }
                val params =
                    getPusherImageView().layoutParams as RelativeLayout.LayoutParams
                // Raises the pusher image by the pusher bottom margin dimension so it sits clear
                // of the label.
                params.bottomMargin =
                    resources.getDimension(R.dimen.margin_pusher_bottom).toInt()
                getPusherImageView().layoutParams = params
            }
            floatingView = viewBinding.includeFloatingButtonsSection.floatingCenterTextView
        } else {
            floatingView = viewBinding.includeFloatingButtonsSection.floatingActionButton
        }
        floatingView.setOnClickListener(createFabClickListener(tag))
        return floatingView
    }

    private fun createFabClickListener(tag: String?): View.OnClickListener {
        // isPencil is fixed when the listener is created, while the forum flag is read again on
        // each click. A click only tracks the discussion event when both hold, and every click
        // reaches the view model.
        val isPencil = tag != null && tag.equals("pencil_nomargin", ignoreCase = true)
        return View.OnClickListener {
            if (isPencil && FeatureFlags.isForumEnabled()) {
                trackingManager.logEvent(getActivityHost(), "discussion_button_tapped", null, null)
            }

            viewModel.onFloatingButtonClick()
        }
    }

    /**
     * These accessors read straight through viewBinding, so each of them throws if used before
     * onCreate inflates the layout.
     */
    override fun getSlidingPanel(): SlidingUpPanelLayout {
        return viewBinding.slidingUpPanelLayout
    }

    override fun getMenuItems(): AnimatedExpandableListView {
        return viewBinding.includeMenuMore.menuItems
    }

    override fun getBadgePusher(): TextView {
        return viewBinding.includeFloatingButtonsSection.badgePusher
    }

    override fun getTabBar(): TabLayout {
        return viewBinding.includeFloatingButtonsSection.tabBar
    }

    override fun getBottomNavigation(): BottomNavigationView {
        return viewBinding.includeFloatingButtonsSection.bottomNavigation
    }

    override fun getPusherImageView(): RoundedImageView {
        return viewBinding.includeFloatingButtonsSection.roundedImageViewPusher
    }

    override fun getBubblePusher(): BubbleTextView {
        return viewBinding.includeFloatingButtonsSection.bubblePusher
    }

    override fun getMenuLayout(): LinearLayout {
        return viewBinding.includeMenuMore.menuLayout
    }

    override fun getSnackBarContainer(): FrameLayout {
        return viewBinding.includeFloatingButtonsSection.flBottomSnackBar
    }

    override fun getFloatingButtons(): RelativeLayout {
        return viewBinding.includeFloatingButtonsSection.rlFloatingButtons
    }

    override fun getRootLayout(): FrameLayout {
        return viewBinding.root
    }

    override fun isViewBindingInitialized(): Boolean {
        return ::viewBinding.isInitialized
    }

    /**
     * Moves the snack bar container with the bottom bars, without changing its visibility.
     */
    override fun setSnackBarContainerTranslation(translationY: Float) {
        getSnackBarContainer().translationY = translationY
    }

    override fun setFloatingButtonsTranslation(translationY: Float) {
        // Scroll-driven offsets are dropped while the panel is locked, so lifted buttons are not
        // pulled back down.
        if (!isPanelLocked) {
            getFloatingButtons().translationY = translationY
        }
    }

    override fun selectProvidersTab(index: Int) {
        viewModel.selectProvidersTab(index)
    }

    /**
     * Clicks on the pusher image stay off for delay milliseconds. TimerTask runs on the timer's
     * own thread, so the re-enable is posted to the UI thread. Each call starts a new Timer, and a
     * negative delay makes schedule throw IllegalArgumentException.
     */
    override fun disablePusherClick(delay: Int) {
        getPusherImageView().isClickable = false

        Timer().schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    getPusherImageView().isClickable = true
                }
            }
        }, delay.toLong())
    }

    override fun showToast(message: String?, duration: Int) {
        Toast.makeText(this, message, duration).show()
    }

    /**
     * The positive button picks the camera and the negative one the gallery. The view model then
     * takes care of permissions and of starting the chosen source.
     */
    override fun showImageSourceDialog() {
        AlertDialog.Builder(this).run {
            setPositiveButton(R.string.alert_button_camera) { _, _ ->
                viewModel.onCameraSelected(this@MainActivity)
            }
            setNegativeButton(R.string.alert_button_gallery) { _, _ ->
                viewModel.onGallerySelected(this@MainActivity)
            }
            setMessage(R.string.alert_message_uploader)
            setTitle(R.string.alert_title_uploader)
            show()
        }
    }

    override fun performDefaultBack() {
        // Calls the platform back behaviour directly and skips this class's override, so the view
        // model can fall back to it without looping back into onBackPressed.
        super.onBackPressed()
    }

    override fun hideNotificationBar() {
        // Does nothing when no bar was ever built. The container becomes invisible but keeps its
        // layout space, unlike updateSnackBarContainerVisibility, which uses gone.
        notificationBar?.also {
            getSnackBarContainer().invisible()
            it.hide()
        }
    }

    override fun clearNotificationBar() {
        // Removes every view from the container, unlike hideNotificationBar, which only hides the
        // container and the bar.
        getSnackBarContainer().removeAllViews()
        notificationBar?.hide()
    }

    fun setupNotificationBar(message: String?, action: String?, type: String?) {
        // type, message and action must not be null, because the !! operators throw
        // NullPointerException. Whether the bar appears depends on NotificationBarPreferences for
        // the type, which the listener updates when the bar is clicked or closed.
        if (NotificationBarPreferences.shouldShow(this, type!!)) {
            clearNotificationBar()
            getSnackBarContainer().visible()
            // Any earlier bar is cleared first, so the container holds at most the one built here.
            notificationBar = SnackBarFactory.showNotificationBar(
                getSnackBarContainer(),
                message!!,
                50,
                action!!,
                type,
                object : NotificationBar.Listener {
                    override fun onActionClick(url: String) {
                        // Only the "linkAccounts" type sends the tracking call, and it does so on
                        // every action click, even one with an empty URL.
                        if (TextUtils.equals("linkAccounts", type)) {
                            trackingManager.trackEvent(
                                "ga_trackEventAll('HomeTools', 'a-click', 'd-mobile_app+s-home_tools+o-notifications_bar+dt-link_partner+native', 0, 1);"
                            )
                        }
                        // An empty URL leaves the bar showing and its preference untouched;
                        // otherwise the bar hides, the click is recorded and the URL opens on tab
                        // 0.
                        if (!TextUtils.isEmpty(url)) {
                            hideNotificationBar()
                            NotificationBarPreferences.markClicked(this@MainActivity, type)
                            navigateToUrl(url, 0)
                        }
                    }

                    override fun onCloseClick() {
                        hideNotificationBar()
                        NotificationBarPreferences.markClosed(this@MainActivity, type)
                    }
                },
            )
        }
    }

    private fun initializeObservers() {
        // Seeds the shared network flag with the connection state at start-up, before any
        // connectivity event arrives.
        sharedViewModel.setNetworkAvailable(hasNetworkConnection())

        /**
         * Messages
         */
        sharedViewModel.getOpenUrlEvent().observe(this, StringEventObserver(this))
        // A new session's due review prompt shows the survey
        reviewsViewModel.getReviewPrompt().observe(this, ReviewPromptObserver(this, this))
        // Only a change from lastTabIndex recomputes bottom-navigation visibility; selecting the
        // same tab again does nothing here.
        sharedViewModel.getTabSelectedEvent().observe(this, Observer<Int> { tabIndex ->
            if (updateLastTabIndex(tabIndex)) {
                handleBottomNavigationVisibility(tabIndex)
            }
        })
        // The non-cancelable login passes no cancel callbacks and blocks outside touches. The
        // cancelable variant below differs only by dismissing on cancel and allowing outside
        // touches. In both, confirming marks the session logged in and then dismisses.
        sharedViewModel.getShowLoginEvent().observe(this, Observer<Event<Boolean>> {
            it.handleContent {
                showLoginDialog(
                    {
                        viewModel.getUserSession().setLoginStatus("true", true)
                        loginDialog.dismiss()
                    },
                    null,
                    null,
                    false
                )
            }
        })
        sharedViewModel.getShowCancelableLoginEvent().observe(this, Observer<Event<Boolean>> {
            it.handleContent {
                showLoginDialog(
                    {
                        viewModel.getUserSession().setLoginStatus("true", true)
                        loginDialog.dismiss()
                    },
                    { loginDialog.dismiss() },
                    DialogInterface.OnCancelListener { loginDialog.dismiss() },
                    true
                )
            }
        })
        sharedViewModel.getIndefiniteSnackBarMessage().observe(this, Observer<String> {
            showIndefiniteSnackBar(it)
        })
        sharedViewModel.getBottomSheetState().observe(this, Observer<Int> {
            // Only hidden and collapsed sheet states act: hidden hides the bar, collapsed shows it
            // again, and any other state leaves it as it is.
            if (it == BottomSheetBehavior.STATE_HIDDEN) {
                hideNotificationBar()
            } else if (it == BottomSheetBehavior.STATE_COLLAPSED) {
                showNotificationBar()
            }
        })
        sharedViewModel.getNotificationBarData().observe(this, Observer<Triple<String, String, String>> {
            val (message, action, type) = it
            // The bar is built only when both message and action are non-empty. For example
            // ("Hello", "", "x") hides the bar instead. Auto-dismiss is turned off before
            // setupNotificationBar builds the bar.
            if (message.isNotEmpty() && action.isNotEmpty()) {
                if (TextUtils.equals("linkAccounts", type)) {
                    trackingManager.trackEvent(
                        "ga_trackEventAll('HomeTools', 'a-show', 'd-mobile_app+s-home_tools+o-notifications_bar+i-link_partner+native', 0, 1);"
                    )
                }

                SnackBarFactory.setAutoDismiss(false)

                setupNotificationBar(message, action, type)
            } else {
                hideNotificationBar()
            }
        })
        sharedViewModel.getResetBottomBarsEvent().observe(this, Observer<Event<Boolean>> {
            it.handleContent { reset ->
                if (reset) {
                    resetBottomBars()
                }
            }
        })
        sharedViewModel.getNotificationBarVisibilityEvent().observe(this, Observer<Event<Boolean>> { event ->
            event.handleContent {
                // The content value is inverted: true hides the notification bar and false shows
                // it.
                if (event.peekContent()) {
                    hideNotificationBar()
                } else {
                    showNotificationBar()
                }
            }
        })
        sharedViewModel.getConnectionStatusEvent().observe(this, Observer<Event<Boolean>> {
            it.handleContent { isConnected ->
                if (FeatureFlags.isGlobalApp()) {
                    if (false == isConnected) {
                        showNoInternetSnackBar()
                    } else {
                        hideNoInternetSnackBar()
                    }
                }
            }
        })
        sharedViewModel.getOpenTaskEvent().observe(this, Observer<String> {
            viewModel.openTask(it, true)
        })
        sharedViewModel.getOpenSectionEvent().observe(this, Observer<Event<Pair<String, Boolean>>> { event ->
            event.handleContent {
                viewModel.openSection(event.peekContent().first, event.peekContent().second)
            }
        })
        sharedViewModel.getOpenVendorEvent().observe(this, Observer<Event<Pair<String, Int>>> { event ->
            event.handleContent {
                viewModel.openVendor(true, event.peekContent().first, event.peekContent().second)
            }
        })
        sharedViewModel.getTabChangeEvent().observe(this, Observer<Event<Int>> {
            it.handleContent { index ->
                viewModel.changeTab(index)
                viewModel.refreshTab(index)
            }
        })
        sharedViewModel.getSelectedTabBarIndex().observe(this, Observer<Int> {
            // Indexes at or past the tab count are ignored, so a stale index cannot select a
            // missing tab.
            if (it < getTabBar().tabCount) {
                getTabBar().selectTab(getTabBar().getTabAt(it))
            }
        })
        sharedViewModel.getOpenProvidersHomeEvent().observe(this, Observer<Event<Boolean>> {
            it.handleContent {
                openProvidersHomeFragment()
            }
        })
        sharedViewModel.getOpenProvidersEvent().observe(this, Observer<Event<Boolean>> {
            it.handleContent {
                openProvidersFragment()
            }
        })
        sharedViewModel.getTrackScreenEvent().observe(this, Observer<String> {
            // Null tracking values are skipped; any other value is passed to the tracking manager
            // unchanged.
            it?.also {
                trackingManager.trackScreen(it)
            }
        })
        sharedViewModel.getTrackEvent().observe(this, Observer<String> {
            it?.also {
                trackingManager.trackEvent(it)
            }
        })
        sharedViewModel.getLogEvent().observe(
            this,
            Observer<Triple<String, String, String>> {
                trackingManager.logEvent(this, it.first, it.second, it.third)
            }
        )
        sharedViewModel.getSurveyEvent().observe(this, Observer<Event<String>> {
            it.handleContent { surveyId ->
                surveyManager.showSurvey(this, surveyId)
            }
        })
        sharedViewModel.getRequestReviewEvent().observe(this, Observer<Event<Boolean>> {
            it.handleContent {
                requestReview()
            }
        })
        sharedViewModel.getReviewFeedbackEvent().observe(
            this, Observer<Event<Boolean>> {
                it.handleContent {
                    showReviewFeedback()
                }
            }
        )
        sharedViewModel.getLoginStateChanged().observe(
            this, Observer<Boolean> { isLogged ->
                viewModel.onLoginStateChanged(isLogged)
                sendBroadcast(
                    CountdownWidgetProvider.createUpdateIntent(this, SmallCountdownWidgetProvider::class.java)
                )
                sendBroadcast(
                    CountdownWidgetProvider.createUpdateIntent(this, MediumCountdownWidgetProvider::class.java)
                )
            }
        )
        sharedViewModel.getAuthRequestEvent().observe(this, Observer<Event<Pair<Boolean, AuthJsGatewayData>>> { state ->
            state.handleContent {
                // The pair from the event becomes the AuthContract input; its result comes back
                // through launchLoginActivity.
                launchLoginActivity.launch(it)
            }
        })

        /**
         * Events
         */
        sharedEvents.apply {
            getOpenUrl().observe(this@MainActivity, Observer<Event<String>> {
                it.handleContent { url ->
                    openLink(url)
                }
            })
            getOpenUrlInTab().observe(this@MainActivity, Observer<Event<Pair<String, Int>>> {
                it.handleContent { value ->
                    navigateToUrl(value.first, value.second)
                }
            })
            getResetBottomBars().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent { reset ->
                    if (reset) {
                        resetBottomBars()
                    }
                }
            })
            getChangeToRsvpTab().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent { changeToRSVPTab ->
                    if (changeToRSVPTab) {
                        viewModel.showRsvpTab()
                    }
                }
            })
            getOpenTask().observe(this@MainActivity, Observer<Event<String>> {
                it.handleContent { taskId ->
                    viewModel.openTask(taskId, true)
                }
            })
            getLockFloatingButtons().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent { lock ->
                    if (lock) {
                        // The flag is set before the lift animation starts, so scroll offsets
                        // arriving during the animation are already ignored.
                        isPanelLocked = true
                        liftFloatingButtons()
                    }
                }
            })
            getUnlockFloatingButtons().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent { unlock ->
                    if (unlock) {
                        isPanelLocked = false
                        resetFloatingButtonsPosition()
                    }
                }
            })
            getRefreshScreen().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent {
                    viewModel.refreshScreen()
                }
            })
            getInitPlanner().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent { initPlanner ->
                    if (initPlanner)
                        // Opens the InitPlanner page under the web base URL in a cancelable modal;
                        // a false event value opens nothing.
                        showModalWebView("${EnvironmentUrls.webBaseUrl}/tools/InitPlanner")
                }
            })
            getHttpCall().observe(this@MainActivity, Observer<Event<String>> {
                it.handleContent { json ->
                    val httpCallSummary = Gson().fromJson(json, HttpCallSummary::class.java)
                    handleHttpCallSummary(httpCallSummary)
                }
            })
            getRequestLocation().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent {
                    // The request is marked first so the geolocation manager sees it when told
                    // which screen is shown.
                    viewModel.setLocationRequested(true)
                    geolocationManager.onScreenShown(viewModel.getLastScreen())
                }
            })
            getChangeTab().observe(this@MainActivity, Observer<Event<Int>> {
                it.handleContent { index ->
                    viewModel.changeTab(index)
                }
            })
            getReloadEvent().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent { value: Boolean ->
                    viewModel.apply {
                        // reload runs before the flag is stored, so the reload itself does not see
                        // the new flag value.
                        reload()
                        setReloadFlag(value)
                    }
                }
            })
            getNotificationBar().observe(this@MainActivity, Observer<Event<Triple<String, String, String>>> {
                it.handleContent { value ->
                    setupNotificationBar(value.first, value.second, value.third)
                }
            })
            getSnackBar().observe(this@MainActivity, Observer<Event<String>> {
                it.handleContent { jsonSnackBarConfig ->
                    val (message, action, type, origin) =
                        jsonSnackBarConfig.convertFromJsonRaw(SnackBarConfig::class)
                    showSnackBar(
                        message,
                        action,
                        NotificationSnackBar.Type.fromValue(type) ?: NotificationSnackBar.Type.DEFAULT,
                        origin
                    )
                }
            })
            getShowKeyboard().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent {
                    // Posted through runOnUiThread, so the keyboard call always runs on the UI
                    // thread.
                    runOnUiThread {
                        KeyboardUtils.showKeyboard(this@MainActivity)
                    }
                }
            })
            getHideKeyboard().observe(this@MainActivity, Observer<Event<Boolean>> {
                it.handleContent {
                    runOnUiThread {
                        KeyboardUtils.hideKeyboard(this@MainActivity)
                    }
                }
            })
        }

        HttpCallEvents.getHttpCalls().observe(this, Observer<Event<String>> {
            it.handleContent { responseItemJson ->
                try {
                    // Only unsuccessful calls are handled and reported, with the session user's id
                    // or an empty string when there is none. Any parse or reporting exception is
                    // swallowed by the catch below.
                    val httpCallSummary = Gson().fromJson(
                        JsonParser.parseString(responseItemJson),
                        HttpCallSummary::class.java
                    )
                    if (!httpCallSummary.isSuccessful()) {
                        handleHttpCallSummary(httpCallSummary)
                        val userId = SessionManager.getUser().userId
                        nonFatalErrors.reportError(httpCallSummary, userId.orEmpty())
                    }
                } catch (exception: Throwable) {
                    // Malformed payloads are ignored
                }
            }
        })

        // These Rx subscriptions exist only with deep navigation on. They are added to the view
        // model's disposables, so their lifetime follows that view model and not this activity.
        if (FeatureFlags.isDeepNavigationEnabled()) {
            deepNavigation.apply {
                getScreenAdded()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { tabIndex ->
                        Timber.tag("LauncherUsersAndroid").d("plannerDeepNavigationController --> Screen added")
                        handleBottomNavigationVisibility(tabIndex)
                    }
                    .addTo(viewModel.getDisposables())
                getPreviousScreenShown()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { tabIndex ->
                        Timber.tag("LauncherUsersAndroid").d("plannerDeepNavigationController --> Previous screen shown")
                        handleBottomNavigationVisibility(tabIndex)
                    }
                    .addTo(viewModel.getDisposables())
            }
        }
    }

    /**
     * The provider-host and navigation methods below pass their arguments unchanged to the view
     * model and return its result.
     */
    override fun searchProviders(
        query: Map<String, Any>,
        groupId: String?,
        city: Provider.City?
    ) = viewModel.searchProviders(query, groupId, city)

    override fun selectProvidersGroup(groupId: Int) = viewModel.selectProvidersGroup(groupId)

    override fun refreshProviders() = viewModel.refreshProviders()

    override fun openBroadSearch(
        broadSearch: String
    ): VendorsFragment = viewModel.openBroadSearch(broadSearch)

    override fun selectVendorGroup(groupId: Int?) = viewModel.selectVendorGroup(groupId)

    override fun openVendorsSearch(
        title: String?,
        groupId: String?,
        sectorId: String?,
        city: String?,
        index: Int
    ): VendorsFragment = viewModel.openVendorsSearch(title, groupId, sectorId, city, index)

    override fun openProvidersFragment(): Fragment? = viewModel.openProvidersFragment()

    override fun openProvidersHomeFragment(): Fragment? = viewModel.openProvidersHomeFragment()

    override fun openProvidersTabFragment(index: Int): Fragment? = viewModel.openProvidersTabFragment(index)

    override fun openProvidersSearchFragment(): Fragment? = viewModel.openProvidersSearchFragment()

    override fun navigateToUrl(
        url: String?,
        tabIndex: Int,
        clearStack: Boolean,
        clearBottomSheet: Boolean
    ) = viewModel.navigateToUrl(url, tabIndex, clearStack, clearBottomSheet)

    override fun openWebView(url: String, tabIndex: Int) = viewModel.createWebViewFragment(url, tabIndex)

    override fun shareOnFacebook(quote: String?, url: String?) {
        // The Facebook SDK is initialised before the share dialog is built; the quote and URL go
        // into a link share shown from this activity.
        FacebookSdkHelper.init(this)
        val content = com.facebook.share.model.ShareLinkContent.Builder()
            .setQuote(quote)
            .setContentUrl(Uri.parse(url))
            .build()
        com.facebook.share.widget.ShareDialog(this).show(content)
    }

    private fun registerForegroundListener() {
        // The process lifecycle covers the whole app, so onAppForeground fires when any part of
        // the app returns to the foreground, not only this Activity. onDestroy removes it again.
        val processLifecycleOwner = ProcessLifecycleOwner.get()
        processLifecycleOwner.lifecycle.addObserver(
            ForegroundBackgroundListener(
                object : ForegroundBackgroundListener.Callback {
                    // Foreground only reaches the view model; going to the background does
                    // nothing.
                    override fun onAppForeground() {
                        viewModel.onAppForeground()
                    }

                    override fun onAppBackground() {
                        /* Empty */
                    }
                },
            ).also { foregroundListener = it },
        )
    }

    override fun selectBottomTab(index: Int) {
        viewModel.selectBottomTab(index)
    }

    override fun showConsentDialog() {
        consentManager.show(this)
    }

    override fun clearProvidersFilters() {
        viewModel.clearProvidersFilters()
    }

    private fun initializeViews() {
        // The custom-font flag changes one view in each branch: when on, the badge gets the
        // bundled semibold font; when off, the bubble gets the system sans-serif. Each view
        // otherwise keeps its layout font.
        if (FeatureFlags.useCustomFont())
            getBadgePusher().typeface = ResourcesCompat.getFont(this, R.font.proximanovasemibold)

        if (!FeatureFlags.useCustomFont()) {
            getBubblePusher().typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }

        viewBinding.includeFloatingButtonsSection.run {
            // Both taps go to the view model through safePerformClick.
            floatingActionButton.safePerformClick {
                viewModel.onFloatingButtonClick()
            }

            roundedImageViewPusher.safePerformClick {
                viewModel.onPusherClick()
            }
        }
    }

    override fun onRootScreen() {
        // Root and non-root screens set the flag, tell the view model, and then show or hide the
        // bottom navigation, in that order.
        Timber.tag("LauncherUsersAndroid").d("handleBottomNavigationVisibility ROOT")
        setBottomNavVisible(true)
        viewModel.onRootScreenShown()
        showBottomNavigation()
    }

    override fun onNotRootScreen() {
        Timber.tag("LauncherUsersAndroid").d("handleBottomNavigationVisibility NOT ROOT")
        setBottomNavVisible(false)
        viewModel.onChildScreenShown()
        hideBottomNavigation()
    }

    override fun isBottomNavVisible(): Boolean {
        return bottomNavVisible
    }

    override fun setBottomNavVisible(isBottomNavVisible: Boolean) {
        this.bottomNavVisible = isBottomNavVisible
    }

    private fun handleViewState(state: MainViewState) {
        // Of all view states, only a recovered connection acts here, by reloading the web views.
        if (state is MainViewState.ConnectionRecovered) {
            reloadWebViews()
        }
    }

    private fun reloadWebViews() {
        // Every screen in deep navigation that is a WebViewContainer reloads at its current URL;
        // other screens are skipped.
        for (screen in deepNavigation.getScreens()) {
            val webViewContainer = screen as? WebViewContainer
            if (webViewContainer != null) {
                reloadWebView(
                    webViewContainer.getWebView(),
                    webViewContainer.getWebView()?.url
                )
            }
        }
        // The message dialog's no-connection notice is cleared only while that dialog is showing.
        getMessagesDialog()?.takeIf { it.isShowing }?.setNoConnectionVisible(false)
    }

    override fun hideFloatingButtons() {
        getFloatingButtons().gone()
    }

    override fun hideBottomNavigation() {
        getBottomNavigation().gone()
    }

    override fun showBottomNavigation() {
        getBottomNavigation().visible()
    }

    @SuppressLint("RestrictedApi")
    override fun showFloatingButton() {
        // Passing null always selects the floating action button, not the pencil label.
        findFloatingView(null).visible()
    }

    override fun showFloatingButtons() {
        getFloatingButtons().visible()
    }

    private fun liftFloatingButtons() {
        // getDimension already returns pixels, and the sum is then multiplied by density. For
        // example, with density 2 and spacing_xs at 8px the target is (-48 - 8) × 2 = -112px,
        // moving the buttons up.
        getFloatingButtons().animate().translationY(
            (-48 - resources.getDimension(R.dimen.spacing_xs)) * resources.displayMetrics.density
        )
    }

    private fun resetFloatingButtonsPosition() {
        getFloatingButtons().animate().translationY(0f)
    }

    override fun dismissToolsDialog() {
        // Only a tools sheet found by its tag is dismissed; when none is shown, nothing happens.
        supportFragmentManager.findFragmentByTag(ToolsBottomSheet.fragmentTag()).also { fragment ->
            (fragment as? BottomSheetDialogFragment)?.dismiss()
        }
    }

    private fun refreshCountdown() {
        // Only a HomeScreen on top refreshes. The countdown value is republished whatever screen
        // is shown.
        deepNavigation.getLastScreen().also {
            if (it is HomeScreen) {
                it.refresh()
            }
        }

        sharedViewModel.getCountdown().value = countdownHelper.getCountdown()
    }

    private fun showNoInternetSnackBar() {
        val currentSnackBar = snackBar
        // An existing snack bar is shown again rather than built twice.
        if (currentSnackBar == null) {
            val marginBottom =
                if ((viewModel as BottomBarInterface).getBottomBarVisibility().toInt() < 1) {
                    -getTabBar().layoutParams.height
                } else {
                    0
                }
            snackBar = SnackBarFactory.showSnackBar(
                SnackBarFactory.Config(
                    container = getRootLayout(),
                    type = NotificationSnackBar.Type.NO_INTERNET,
                    gravity = Gravity.BOTTOM,
                    marginTop = 0,
                    marginBottom = marginBottom,
                )
            )
        } else {
            currentSnackBar.show()
        }
    }

    private fun hideNoInternetSnackBar() {
        // Clearing the reference makes the next showNoInternetSnackBar build a fresh bar with the
        // margins current at that time.
        snackBar?.dismiss()
        snackBar = null
    }

    private fun handleHttpCallSummary(httpCallSummary: HttpCallSummary) {
        // Waits 500ms on a Timer thread and then hands the summary to the view model on the UI
        // thread. Each call creates its own Timer.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    viewModel.handleHttpCallSummary(httpCallSummary)
                }
            }
        }, 500L)
    }

    private fun resetBottomBars() {
        // Both the bottom bar and the tab bar return to translation 0, undoing any scroll offset.
        val bottomBar = viewModel as BottomBarInterface
        bottomBar.setBottomBarTranslation(0f)
        bottomBar.setTabBarTranslation(0f)
    }

    private fun showIndefiniteSnackBar(message: String?) {
        // The snack bar has indefinite duration, so it stays until dismissed; each message builds
        // a new one on the root layout.
        com.androidmads.amsnackbarlib.AMSnackbar.Builder()
            .make(getRootLayout())
            .backgroundColor(getColorCompat(R.color.snackbar_bg_color))
            .message(message)
            .duration(Snackbar.LENGTH_INDEFINITE)
            .messageTextColor(Color.BLACK)
            .actionTextColor(getColorCompat(R.color.light_gray))
            .build()
            .show()
    }
    // endregion

    // region navigation
    private fun findVendorsFragment(): VendorsFragment? {
        // With deep navigation, the current tab's root is tried first; otherwise, or when that
        // root is null, the root of tab index 1 is returned, which may also be null.
        if (FeatureFlags.isDeepNavigationEnabled()) {
            val vendorsFragment =
                deepNavigation.getTabRootScreen(deepNavigation.getCurrentTab()) as VendorsFragment?
            if (vendorsFragment != null) {
                return vendorsFragment
            }
        }
        return deepNavigation.getTabRootScreen(1) as VendorsFragment?
    }

    private fun showModalWebView(url: String) {
        // The dialog can be cancelled by the user. The reference is stored after show so
        // modalWebViewListener can dismiss this exact fragment.
        val fragment = ModalWebViewDialogFragment.newInstance(
            url,
            null,
            modalWebViewListener,
            modalWebViewSetupListener
        )
        fragment.isCancelable = true
        fragment.show(
            supportFragmentManager.beginTransaction(),
            ModalWebViewDialogFragment::class.java.simpleName
        )
        modalWebViewDialogFragment = fragment
    }

    private fun openUrlByHost(url: String?) {
        try {
            // Hosts ending in the cookie domain navigate inside the app, on the current tab with
            // deep navigation or on tab 0 without it. Hosts containing the tracking-link literal
            // open in the browser, and any other host opens in ExternalActivity. A malformed URL
            // does nothing.
            val internUrl = UrlNormalizer.toUrl(url)
            if (internUrl.host.endsWith(EnvironmentUrls.getCookieDomain())) {
                if (FeatureFlags.isDeepNavigationEnabled()) {
                    navigateToUrl(url, deepNavigation.getCurrentTab())
                } else {
                    navigateToUrl(url, 0)
                }
            } else if (internUrl.host.contains("app.appsflyer.com")) {
                if (url != null) {
                    openInBrowser(url)
                }
            } else if (!internUrl.host.endsWith(EnvironmentUrls.getCookieDomain())) {
                openExternalActivity(url)
            } else if (internUrl.host.endsWith("engagedsupport." + EnvironmentUrls.getCookieDomain())) {
                openExternalActivity(url)
            }
        } catch (exception: MalformedURLException) {
            // Ignore
        }
    }

    override fun openUrl(
        url: String?,
        tabIndex: Int,
    ) {
        // The tab is switched first so navigation happens on the requested tab.
        if (viewModel.getSelectedTabIndex() != tabIndex) {
            getTabBar().selectTab(getTabBar().getTabAt(tabIndex))
        }

        try {
            // The current URL is recorded with the login state before NavigationHelper may claim
            // the URL.
            viewModel.updateCurrentUrl(UrlNormalizer.toUrl(url), viewModel.getUserSession().isLogged())
            if (!navigationHelper.handleNavigation(
                    this@MainActivity,
                    viewModel.getNavigationState(),
                    viewModel,
                    null,
                    UrlNormalizer.toUrl(url),
                    EnvironmentUrls.getCookieDomain(),
                    viewModel.getUserSession().isLogged(),
                    deepNavigation.getLastScreen() is TabScreen,
                    navigationExtras = viewModel.getNavigationExtras(),
                )
            ) {
                // When NavigationHelper does not claim the URL, a web view screen loads it with
                // the web view's current URL (or an empty string) as the third argument. A non-web
                // screen sends a non-null URL to tab 0.
                val currentScreen = deepNavigation.getCurrentScreen()
                if (currentScreen is WebViewContainer) {
                    val webView = currentScreen.getWebView()
                    loadInWebView(
                        webView,
                        url,
                        webView?.url ?: ""
                    )
                } else if (url != null) {
                    navigateToUrl(url, 0)
                }
            }
        } catch (exception: MalformedURLException) {
            Timber.i(exception)
        }
    }

    override fun showSuccessSnackBar() {
        showSnackBar(type = NotificationSnackBar.Type.SUCCESSFUL)
    }

    override fun showSnackBar(
        message: String?,
        action: String?,
        type: NotificationSnackBar.Type,
        origin: String
    ) {
        // An "inbox" origin posts to the inbox only when the message is non-null and the inbox
        // flag is on; otherwise nothing shows. Every other origin shows a snack bar whose click
        // passes the action to the view model.
        when (origin) {
            "inbox" -> message?.takeIf { FeatureFlags.isInboxEnabled() }?.also {
                sharedEvents.getInboxSnackBar().postValue(Event(Pair(true, it)))
            }
            else -> SnackBarFactory.showSnackBar(
                SnackBarFactory.Config(getRootLayout(), message, type)
            ).setOnClickListener {
                viewModel.onSnackBarAction(action)
            }
        }
    }

    private fun launchApp(packageName: String) {
        // A missing package makes the launch intent null and startActivity throw; the exception is
        // swallowed, so nothing opens.
        try {
            startActivity(packageManager.getLaunchIntentForPackage(packageName))
        } catch (exception: Throwable) {
            // The app is not installed
        }
    }

    override fun openExternalActivity(url: String?) {
        val intent = Intent(this, ExternalActivity::class.java)

        // ExternalActivity reads the URL under this exact key, so the string must match there.
        intent.putExtra("ExternalActivity\$Url", url)
        startActivity(intent)
    }

    override fun setSelectedGroup(groupId: Int?) = viewModel.setSelectedGroup(groupId)

    override fun openLink(url: String?) {
        // Checks run in order: null or empty returns at once, the app scheme launches one of two
        // packages depending on the global-app flag, and store links open the store. Everything
        // else goes to NavigationHelper and then to openUrlByHost.
        if (url.isNullOrEmpty()) {
            return
        }

        if (url.startsWith("wedshoots://")) {
            if (FeatureFlags.isGlobalApp()) {
                launchApp("com.weddingwire.guests")
            } else {
                launchApp("net.wellavik.android.wedshoots")
            }
        } else if (url.contains("play.google.com")) {
            openPlayStore(url)
        } else {
            try {
                viewModel.updateCurrentUrl(UrlNormalizer.toUrl(url), viewModel.getUserSession().isLogged())
                if (!navigationHelper.handleNavigation(
                        this@MainActivity,
                        viewModel.getNavigationState(),
                        viewModel,
                        null,
                        UrlNormalizer.toUrl(url),
                        EnvironmentUrls.getCookieDomain(),
                        viewModel.getUserSession().isLogged(),
                        deepNavigation.getLastScreen() is TabScreen,
                        navigationExtras = viewModel.getNavigationExtras(),
                    )
                ) {
                    openUrlByHost(url)
                }
            } catch (exception: MalformedURLException) {
                Timber.i(exception)
            }
        }
    }

    private fun openPlayStore(url: String) {
        try {
            // Uses request code 102, so returning from the store refreshes the countdown in
            // onActivityResult. When no activity can handle the link, nothing happens.
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 102)
        } catch (exception: Exception) {
            // No activity can open the store link
        }
    }

    override fun updateSnackBarContainerVisibility() {
        // The container is visible only while a bar exists and reports itself showing; otherwise
        // it is gone.
        getSnackBarContainer().visibleOrGone(notificationBar?.isShowing() == true)
    }

    private fun showNotificationBar() {
        // A stored bar is shown again only if its type may still be shown, for example when it was
        // not closed since it was built.
        notificationBar?.takeIf {
            NotificationBarPreferences.shouldShow(this@MainActivity, it.getType())
        }?.also {
            getSnackBarContainer().visible()
            it.show()
        }
    }

    override fun clearMessageDialog() {
        messageDialog = null
    }

    override fun createMessageDialog() {
        // Sending a message goes through the inbox manager, and JSON messages from the dialog are
        // passed back to the view model.
        messageDialog = MessageDialog(
            this,
            { message: String? -> viewModel.getInboxManager().sendMessage(message) },
            viewModel.getInboxManager(),
            viewModel.getUserSession()
        ) {
            viewModel.handleJsonMessage(it)
        }
    }

    override fun getMessagesDialog(): MessageDialog? {
        return messageDialog
    }

    override fun getCurrentUrl(): String? {
        // Null unless the current screen is a web view container whose web view has a URL.
        val currentScreen = deepNavigation.getCurrentScreen()
        return (currentScreen as? WebViewContainer)?.getWebView()?.url
    }

    override fun showLoginDialog(
        onConfirm: () -> Unit,
        onCancel: (() -> Unit)?,
        onDismiss: DialogInterface.OnCancelListener?,
        canceledOnTouchOutside: Boolean
    ) {
        loginDialog.show(onConfirm, onCancel, onDismiss, canceledOnTouchOutside)
    }

    override fun showToolsDialog() {
        // A sheet already present under the tag stops a second one from opening.
        val toolsBottomSheet = supportFragmentManager.findFragmentByTag(ToolsBottomSheet.fragmentTag())

        if (toolsBottomSheet == null) {
            ToolsBottomSheet.newInstance(
                ToolsDialogConfig.create(!viewModel.isGuestMode(), viewModel.getUserSession().isLogged()),
                { itemId: Int, authLink: String, unauthLink: String ->
                    if (FeatureFlags.isDeepNavigationEnabled()) {
                        // With deep navigation, the current navigation tab (0 when null) is stored
                        // and the tools screen is pushed before the item opens.
                        viewModel.setCurrentTab(viewModel.getCurrentNavigationTab() ?: 0)
                        deepNavigation.pushScreen(viewModel.getToolsScreen())
                    }
                    trackingManager.trackEvent(
                        "ga_trackEventAll('Navigation', 'a-click', 'd-mobile_app+s-tab_tool-inmenu', 0, 1);"
                    )
                    // For the matching tools item in the global app, Roots opens the app or a
                    // fallback. The shared result is true when the fallback URL opens or the app
                    // launches, and false when the store opens. Every other item goes to
                    // openToolLink.
                    if (itemId == R.string.tools_dialog_item_wedshoots && FeatureFlags.isGlobalApp()) {
                        val roots = io.branch.roots.Roots(this, DeepLinks.getWedshootsUrl())
                        roots.setRootsConnectionEventsCallback(object : io.branch.roots.Roots.IRootsEvents {
                            override fun onFallbackUrlOpened(url: String?) {
                                sharedViewModel.getRootsResult().value = true
                            }

                            override fun onPlayStoreOpened(appName: String?, packageName: String?) {
                                sharedViewModel.getRootsResult().value = false
                            }

                            override fun onAppLaunched(appName: String?, packageName: String?) {
                                sharedViewModel.getRootsResult().value = true
                            }
                        })
                        roots.connect()
                    } else {
                        viewModel.openToolLink(authLink, unauthLink)
                    }
                },
                { submodule: String?, action: String? ->
                    viewModel.openConcierge(submodule, action)
                },
                { isBackTapped: Boolean ->
                    if (FeatureFlags.isDeepNavigationEnabled()) {
                        // When the sheet closes with deep navigation on, the pending action is
                        // cleared. Unless back was tapped, the current tab is selected again in
                        // navigation, the tab bar and the view model, and tools are marked closed.
                        viewModel.setPendingAction(null)
                        if (!isBackTapped) {
                            val tabIndex = deepNavigation.getCurrentTab()
                            deepNavigation.selectTab(tabIndex, false)
                            viewModel.setToolsOpen(false)
                            getTabBar().selectTab(getTabBar().getTabAt(tabIndex))
                            viewModel.setCurrentTab(tabIndex)
                        }
                    }
                }
            ).show(supportFragmentManager, ToolsBottomSheet.fragmentTag())
        }
    }

    private fun handleBottomNavigationVisibility(index: Int) {
        // For a tab other than the current one, or no current tab, the decision uses whether that
        // tab is at its root. For the current tab, it uses whether the current screen is its root.
        // For example, index 2 while tab 0 is current asks isTabRoot(2).
        val currentTab = viewModel.getCurrentNavigationTab()

        when {
            currentTab == null || index != currentTab -> {
                if (deepNavigation.isTabRoot(index)) {
                    onRootScreen()
                } else {
                    onNotRootScreen()
                }
            }
            else -> {
                if (deepNavigation.isCurrentScreenRoot(index)) {
                    onRootScreen()
                } else {
                    onNotRootScreen()
                }
            }
        }
    }

    private fun updateLastTabIndex(tabIndex: Int): Boolean {
        // Returns whether the index differs and stores it when it does: 0 then 2 gives true, and 2
        // again gives false.
        val changed = lastTabIndex != tabIndex
        if (changed) {
            lastTabIndex = tabIndex
        }
        return changed
    }
    // endregion

    private fun updateKeyboardVisibility() {
        // While the login dialog shows, the keyboard state is neither posted nor used to toggle
        // the bars.
        if (!isLoginDialogShown) {
            val isKeyboardVisible = KeyboardUtils.isKeyboardVisible(getRootLayout())
            sharedEvents.getKeyboardVisibility().postValue(Event(isKeyboardVisible))
            // When the keyboard is up, the bottom navigation and floating buttons are hidden; when
            // it is down, both are shown again.
            if (isKeyboardVisible) {
                hideBottomNavigation()
                hideFloatingButtons()
            } else {
                showBottomNavigation()
                showFloatingButtons()
            }
        }

        val lastScreen = viewModel.getLastScreen()
        // The last screen's web view layout refreshes on every layout change, even while the login
        // dialog shows.
        if (lastScreen is Screen) {
            lastScreen.getWebViewModel()?.refreshLayout()
        }
    }

    private fun registerOnCompanyAppPusher() {
        with(pusher) {
            // The pusher URL is the pusher host and path joined by a slash.
            setUrl("${EnvironmentUrls.pusherHost}/${EnvironmentUrls.pusherUrl}")

            if (isConnected()) {
                connect()
            }
        }
    }

    private fun trackWidgetOpening(intent: Intent) {
        // The small-widget flag is checked first, so an intent carrying both flags tracks only the
        // small widget. The matched flag is removed from the intent after it is read.
        val trackingJs: String? =
            if (intent.extras?.getBoolean("INTENT_EXTRA_OPEN_APP_FROM_WIDGET_SMALL", false) == true) {
                intent.removeExtra("INTENT_EXTRA_OPEN_APP_FROM_WIDGET_SMALL")
                "ga_trackEventAll('Widget', 'a-click', 'd-mobile_app+s-widget_countdown_small+i-open+native', 0, 1);"
            } else if (intent.extras?.getBoolean("INTENT_EXTRA_OPEN_APP_FROM_WIDGET_MEDIUM", false) == true) {
                intent.removeExtra("INTENT_EXTRA_OPEN_APP_FROM_WIDGET_MEDIUM")
                "ga_trackEventAll('Widget', 'a-click', 'd-mobile_app+s-widget_countdown_medium+i-open+native', 0, 1);"
            } else {
                null
            }
        if (trackingJs != null) {
            trackingManager.trackEvent(trackingJs)
        }
    }

    private fun showLinksLayerAfterSignUp() {
        val launchedIntent: Intent? = intent
        // The layer shows only when the flag is on and the intent marks a successful sign-up. The
        // title is formatted with the user name extra, or an empty string when it is missing.
        if (launchedIntent != null &&
            FeatureFlags.isLinksLayerEnabled() &&
            launchedIntent.getBooleanExtra("ONBOARDING_EVENT_REGISTER_SUCCESS", false)
        ) {
            val isTablet = DeviceUtils.isTablet(this)
            val title = String.format(
                getString(R.string.after_signup_title),
                launchedIntent.getStringExtra("ONBOARDING_EVENT_REGISTER_USER_NAME") ?: ""
            )
            val subtitle = getString(R.string.after_signup_subtitle)
            val actionUrl = EnvironmentUrls.webBaseUrl + getString(R.string.links_layer_path_action)
            val vendorsTitle = getString(R.string.after_signup_vendors_title)
            val vendorsMessage = getString(R.string.after_signup_vendors_message)
            val vendorsUrl = EnvironmentUrls.webBaseUrl + getString(R.string.links_layer_path_vendors_action)
            val websiteTitle = getString(R.string.after_signup_website_title)
            val websiteMessage = getString(R.string.after_signup_website_message)
            val websiteUrl = EnvironmentUrls.webBaseUrl + getString(R.string.links_layer_path_website_action)
            val planningTitle = getString(R.string.after_signup_planning_title)
            val planningMessage = getString(R.string.after_signup_planning_message)
            val planningUrl = EnvironmentUrls.webBaseUrl + getString(R.string.links_layer_path_planning_action)
            // The three callbacks open a non-empty deep link and then track, only track, or track
            // and then navigate to a URL. A null tracking string is skipped in each.
            LinksLayerDialog.newInstance(
                isTablet,
                LinksLayerModel(
                    title, subtitle, actionUrl,
                    vendorsTitle, vendorsMessage, vendorsUrl,
                    websiteTitle, websiteMessage, websiteUrl,
                    planningTitle, planningMessage, planningUrl
                ),
                { deepLink: String?, trackingJs: String? ->
                    deepLink?.takeIf { it.isNotEmpty() }?.let {
                        viewModel.openDeepLink(it)
                    }
                    if (trackingJs != null) {
                        trackingManager.trackEvent(trackingJs)
                    }
                },
                { trackingJs: String? ->
                    if (trackingJs != null) {
                        trackingManager.trackEvent(trackingJs)
                    }
                },
                { url: String, trackingJs: String? ->
                    if (trackingJs != null) {
                        trackingManager.trackEvent(trackingJs)
                    }
                    viewModel.navigateToUrl(url)
                }
            ).show(supportFragmentManager, LinksLayerDialog::class.java.simpleName)
        }
    }

    private fun observeViewState(mainView: MainView) {
        // Only Content states holding a MainViewState reach handleViewState; any other state is
        // ignored.
        mainView.getViewState().observe(this, Observer<ViewState> { state ->
            if (state is ViewState.Content) {
                (state.value as? MainViewState)?.let {
                    handleViewState(it)
                }
            }
        })
    }

    override fun openGallery() {
        // Shares request code 100 with the camera, so both results go through imageCaptureHelper.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"

        startActivityForResult(intent, 100)
    }

    override fun openCamera() {
        // A MediaStore entry is inserted first to get an output URI; if the insert returns null,
        // the camera is not started.
        val path = MediaFilesManager.createImagePath(this)
        val originalUri =
            MediaStoreUtils.insertMedia(
                contentResolver,
                path,
                MediaType.IMAGE
            )

        originalUri?.let { uri ->
            imageCaptureHelper.setImageUri(uri)

            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureHelper.getImageUri())
                    startActivityForResult(this, 100)
                }
        }
    }

    // region main screen members the view model calls
    override val progressContainer: FrameLayout
        get() = viewBinding.progressContainer
    override val headerView: View
        get() = viewBinding.headerView
    // The main screen shows no loading dialog of its own
    override val loadingDialog: Dialog? = null
    /**
     * The session counter is injected from the session library, separate from the legacy
     * SessionManager used for the user id.
     */
    val sessionManager: SessionCounter by inject()
    /**
     * The last height given to isPanelHeightChanged, starting at 0.
     */
    private var panelHeight = 0

    override fun getFab(): View = viewBinding.includeFloatingButtonsSection.floatingActionButton

    override fun getFabLabel(): View = viewBinding.includeFloatingButtonsSection.floatingCenterTextView

    override fun getLoadingView(): View = viewBinding.loadingView

    /**
     * True only while the lifecycle is at least RESUMED.
     */
    override fun isActive(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    // A navigation is pending while the current tab shows a screen above its root
    override fun hasPendingNavigation(): Boolean = !deepNavigation.isCurrentScreenRoot(deepNavigation.getCurrentTab())

    override fun refreshMenu() = getMenuItems().invalidateViews()

    override fun refreshCurrentTab() {
        // The tab at the view model's selected index is selected only if it is not already
        // selected; a missing tab does nothing.
        getTabBar().getTabAt(viewModel.getSelectedTabIndex())?.takeUnless { it.isSelected }?.select()
    }

    override fun notifyView() = refreshMenu()

    override fun onSwipeEnabled() {
        // Makes the progress container non-clickable, so touches pass through to the views below
        // it.
        progressContainer.isClickable = false
    }

    override fun showInAppNotification(title: String?, message: String?, actionButton: InAppNotification.ActionButton) {
        InAppNotification.show(getRootLayout(), title, message, actionButton)
    }

    override fun showMessageDialog() {
        // The dialog is built on first use and reused afterwards until clearMessageDialog resets
        // it.
        if (messageDialog == null) createMessageDialog()
        messageDialog?.show()
    }

    override fun setToolbarElevation(elevation: Float) = ViewCompat.setElevation(headerView, elevation)

    override fun setPanelOffset(offset: Float) {
        // Moves the menu layout by the offset.
        getMenuLayout().translationY = offset
    }

    // The badge of the tab whose tag is [tag]
    override fun showBadge(tag: String?, count: Int) {
        (0 until getTabBar().tabCount).mapNotNull { getTabBar().getTabAt(it) }.firstOrNull { it.tag == tag }?.showBadge(count)
    }

    /**
     * Compares and then always stores the height: 0 then 300 gives true, and 300 again gives
     * false.
     */
    fun isPanelHeightChanged(height: Int): Boolean = (height != panelHeight).also { panelHeight = height }

    /**
     * A panel height change rechecks the snack bar container's visibility.
     */
    fun onPanelHeightChanged() = updateSnackBarContainerVisibility()

    override fun navigateBack() = viewModel.navigateBack()

    // The main screen's view model, for the screens it hosts
    fun getMainView(): MainView = viewModel
    // endregion
}
