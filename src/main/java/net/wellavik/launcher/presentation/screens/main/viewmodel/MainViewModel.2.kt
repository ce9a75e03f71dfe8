package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.webkit.WebView
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL
import net.wellavik.core.core_domain_tracking.usecases.trackexperimentinfo.TrackExperimentInfoUseCase
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.data.utils.UserUtils
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.SectionMainTab
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.WebContentScreen
import net.wellavik.launcher.presentation.core.navigation.NavigationHelper
import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.homescreen.HomeScreen
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenu
import net.wellavik.launcher.presentation.screens.providers.hub.ProvidersHubFragment
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorFilters
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment
import net.wellavik.launcher.presentation.screens.webview.WebViewScreen
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.launcher.reviews.presentation.utils.ReviewsUtils
import net.wellavik.launcher.tracking.deeplinktracker.DeepLinkTracker
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.utils.DownloadingState
import net.wellavik.libraries.android.extensions.gone
import net.wellavik.libraries.android.extensions.visibleIf
import net.wellavik.libraries.base.classes.CustomError
import net.wellavik.libraries.base.classes.Failure
import net.wellavik.libraries.base.classes.Result
import net.wellavik.libraries.base.classes.Success
import net.wellavik.libraries.base.extensions.matchesRegex
import net.wellavik.libraries.lib_design_system.extension.setBadgeText
import net.wellavik.libs.lib_preferences.usecases.trackexperimentinfo.gettrackexperimentinfodone.GetTrackExperimentInfoDoneUseCase
import net.wellavik.core_navigation.navigation_structure.navigation.planner_deep_navigation.PlannerDeepNavigation
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.planner.android.managers.rxdisposable.RxDisposableOwner
import net.wellavik.planner.core_surveys.managers.SurveyManager
import net.wellavik.planner.features.inbox.presentation.fragments.inboxconversation.InboxConversationFragment
import net.wellavik.planner.features.reviews.viewmodel.ReviewsViewModel
import net.wellavik.planner.lib.legacy.LegacyOwner
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

class MainViewModel(
	val context: Context,
	val view: MainScreen,
	val moreMenu: MoreMenu,
	val downloadHelper: DownloadHelper,
	val navigationHelper: NavigationHelper,
	val navigationController: PlannerDeepNavigation,
	val deepLinkTracker: DeepLinkTracker,
	val trackExperimentUseCase: TrackExperimentInfoUseCase,
	val getExperimentInfoUseCase: GetTrackExperimentInfoDoneUseCase,
	val reviewsViewModel: ReviewsViewModel,
	val surveyManager: SurveyManager
) : ViewModel(), MainView, RxDisposableOwner, WebViewScreen, LegacyOwner,
	ConnectionAware, KoinComponent {

	// region Fields
	var fabVisible: Boolean = false
	private var chatTabIndex: Int = 0

	var isPageReady = false

	private var downloadType: String? = null

	private var hideUrlBar: Boolean = false
	override var downloadListener: DownloadHelper.DownloadState? = null

	lateinit var disposableConnectionChanges: Disposable

	var fabLastState: Pair<String, Boolean>? = null

	// region Lazy dependencies
	private val lazyCheckListFragment by inject<Any>()
	private val lazyProviders by inject<Any>()
	private val lazyDisposables by inject<Any>()
	// endregion

	// endregion

	override fun selectTab(index: Int) {
		// Each callback that changes state calls relayRefresh. While the panel is visible, the
		// tabs are hidden, and the FAB is always hidden.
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
				view.openExternalUrl(url)
			},

			onPanelVisibilityChanged = {
				val showTabs = chatHandler.shouldShowTabs()
				view.tabs.visibleIf(!it && showTabs)
				view.bottomTabs.visibleIf(!it && showTabs)
				view.floatingActionButton.gone()
			}
		)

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
	override fun showDialog(downloadURL: String?, type: String) {
		// Set current state of the download dialog.
		downloadListener = DownloadingState()
		// The type is recorded before the download is subscribed.
		downloadType = type
		val disposable = downloadHelper.downloadItem(downloadURL)
			.t(Schedulers.b())
			.m(AndroidSchedulers.mainThread())
			.r({ file: File ->
				relayFileResult(file, downloadListener)
			}, { error: Throwable -> relayPushError(error) })
		// Adding to compositeDisposable ties the download's lifetime to that container.
		disposable.addTo(compositeDisposable)
	}


	override fun isInternalUrl(url: URL): Boolean {
		val screens: List<NavigationScreen> = navigationController.getScreens()
		val item = true
		val tabs = mainTabs

		// The first tab whose handleTabUrl returns true wins. That call also navigates, so this
		// check is not side-effect free.
		for (mainTab in tabs) {
			if (handleTabUrl(mainTab, screens, url)) {
				return item
			}
		}
		return false
	}

	fun getFilterSource(): String? {
		// A tri-state value: null stays null, true maps to "1" and false maps to "0".
		val source = when (VendorFilters.isFromFilters()) {
			null -> null
			true -> "1"
			false -> "0"
		}
		return source
	}

	override fun setProgressVisible(visible: Boolean) {
		hideUrlBar = visible
	}

	fun isDeepScreen(screen: NavigationScreen?): Boolean {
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
		var updateFabNeeded = true
		val newFabIcon = jsInterfaceManager?.getStringImageUrl()
		fabLastState?.let {
			// An update is skipped only when a previous state exists, the new icon is non-null,
			// and both icon and visibility match. A null icon always updates. fabLastState is not
			// written here.
			if (newFabIcon != null && newFabIcon == it.first && show == it.second) {
				updateFabNeeded = false
				Timber.tag("LauncherUsersAndroid")
					.a("Don't update FAB --> Last visibility for FAB ${newFabIcon} is the same (Show: $show).")
			} else {
				Timber.tag("LauncherUsersAndroid").a("Update FAB --> fabLastState: ${it.first}, ${it.second}, icon: $newFabIcon, show: $show")
			}
		} ?: run {
			Timber.tag("LauncherUsersAndroid").a("Update FAB --> fabLastState is null. icon: $newFabIcon and show: $show")
		}
		return updateFabNeeded
	}

	override fun setTabState(showTasks: Boolean, countTasksLabel: String?, tabPosition: Int) {
		// An empty label hides the tasks display even when showTasks is true.
		menuState.displayTasks.value = showTasks && !TextUtils.isEmpty(countTasksLabel)
		val taskTab = view.tabLayout.getTabAt(0)
		if (showTasks) {
			if (taskTab != null) taskTab.setBadgeText(countTasksLabel)
			// The position moves only when the planning tab exists.
			if (MainTabsUseCase.planningTabPresent) setTabPosition(tabPosition)
		} else {
			if (taskTab != null) taskTab.setBadgeText(null)
			// Hiding tasks clears the badge and resets the selection to tab 0.
			setTabPosition(0)
		}
	}

	override fun isFabVisible(): Boolean {
		return fabVisible
	}

	override fun getCurrentTabIndex(): Int {
		return chatTabIndex
	}

	override fun hideProgress() {
		// disposableConnectionChanges is lateinit and must be assigned before this call.
		disposableConnectionChanges.dispose()
	}

	fun setVisibleToUser(isVisibleToUser: Boolean) {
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
		// A null or empty URL does nothing.
		if (!url.isNullOrEmpty()) {
			val webViewFragment = WebViewFragment.newInstance(
				url,
				0,
				if (tabIndex != 0) R.drawable.prism_ic_tab_search else R.drawable.prism_ic_tab_home,
				view.activityRef.resources.displayMetrics.heightPixels,
				view.activityRef.resources.displayMetrics.density,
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
		return hasWebView(navigator)
	}

	fun hasWebView(screen: NavigationScreen?): Boolean {
		// Only Screen instances can carry a webViewModel.
		if (!isDeepScreen(screen)) {
			return false
		}
		val deep = screen as? Screen
		return deep?.webViewModel != null
	}

	fun handleTabUrl(mainTab: MainTab, screens: List<NavigationScreen>, url: URL): Boolean {
		val uri = Uri.parse(url.toString())
		// A non-matching tab returns false before any navigation or tracking happens.
		if (!mainTab.matches(uri)) return false

		// Tabs that are not SectionMainTab always use screen position 0.
		var currentPos = 0
		if (mainTab is SectionMainTab) {
			currentPos = mainTab.customPosition
			// The custom position applies only while the flag is on; otherwise the default
			// position is used.
			if (!FeatureFlags.isCustomTabPositionEnabled()) {
				currentPos = mainTab.defaultPosition
			}
			// The tab opening is tracked only while a deep link is pending.
			if (!TextUtils.isEmpty(deepLinkTracker.pendingDeepLink())) {
				deepLinkTracker.trackTabOpened(currentPos)
			}
		}

		// tabPosition indexes mainTabs, while currentPos indexes the navigation screens, so the
		// two can differ.
		val tabPosition = mainTabs.indexOf(mainTab)

		// The tab layout is touched only when tabPosition differs from badgeCount.
		if (badgeCount != tabPosition) view.tabLayout
			.G(view.tabLayout
				.getTabAt(tabPosition)
			)

		when (tabPosition) {
			0 -> {
				navigationController.setCurrentTab(currentPos)
				if (FeatureFlags.isHomeWebViewFragmentEnabled()) {
					val hasTabsBelow = url.path.toString().matchesRegex(
						context.getString(R.string.pattern_home_hide_actionbar)
					)
					// Home paths matching the pattern get no new web view fragment.
					if (!hasTabsBelow) {
						createWebViewFragment(url.toString(), 0)
					}
				} else {
					// currentPos must be a valid index into screens here and in the branches
					// below.
					if (hasWebView(screens[currentPos])) (screens[currentPos] as Screen).webViewModel?.loadUrl(url.toString())
				}
				view.refreshCurrentTab()
			}

			1 -> {
				navigationController.setCurrentTab(currentPos)
				// The search tab is popped to its root before the URL is opened.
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
				// Other tabs load the URL only when the current navigator is a WebContentScreen
				// with a view model.
				val screen = navigator as? WebContentScreen
				if (screen != null && screen.webViewModel != null) {
					(screens[currentPos] as? Screen)?.webViewModel?.loadUrl(url.toString())
					view.refreshCurrentTab()
				}
			}
		}
		return true
	}

	override fun openUrl(nextURL: URL, isExternalUrl: Boolean) {
		// Experiment tracking runs only for external URLs, only with the flag on, and only for
		// chat or reviews paths.
		if (FeatureFlags.isExperimentTrackingEnabled() && isExternalUrl) {
			val isChatPath = NavigationPaths.isChatPath(nextURL)
			if (isChatPath || NavigationPaths.isReviewsPath(nextURL)) {
				//TRACKING EXPERIMENT INBOX
				val experimentName = "native_inbox_v2"
				val featureIsEnabled = FeatureFlags.isNativeInboxEnabled()
				val experimentResultInfo: Result<Boolean?, CustomError> =
					getExperimentInfoUseCase.execute(experimentName, UserUtils.user.userId)
				var shouldSaveSharedPref = false
				if (experimentResultInfo is Success<*>) {
					val value = experimentResultInfo.value as Boolean?
					if (value != null) {
						// A stored value that differs from the current flag triggers re-tracking.
						// For example, stored false with the flag now on tracks "enabled". A null
						// stored value never triggers it, but a Failure from the lookup does.
						shouldSaveSharedPref = (featureIsEnabled != value)
					}
				}
				if (experimentResultInfo is Failure<*> || shouldSaveSharedPref) {
					val experimentTreatment =
						if (featureIsEnabled) "enabled" else "disabled"
					val disposable = trackExperimentUseCase.execute(
						experimentName,
						experimentTreatment,
						"android"
					)
						.n { result -> result }
						.t(Schedulers.b())
						.m(Schedulers.b())
						.q { result ->
							if (result is Failure<*>) {
								Timber.a("Error tracking $experimentName experiment")
							} else if (result is Success<*>) {
								// The done-marker is saved only after a successful track, so a
								// failed track is sent again on the next matching URL.
								Timber.a("$experimentName experiment tracked successfully")
								//SAVE IN PREFERENCES is done
								getSaveTrackExperimentInfoDoneUC()
									.execute(experimentName, UserUtils.user.userId, featureIsEnabled)
							}
						}
					disposable.addTo(compositeDisposable)
				}
				//END TRACKING EXPERIMENT INBOX
			}
		}
	}

	override fun refreshTabs() {
		importContacts(null, null)
	}

	override fun clearBadge() {
		val screenDensity = view.activityRef.resources.displayMetrics.density
		// Converts 56 dp to pixels. For example, density 2.0 gives 112 px.
		val transition = screenDensity * 56.0f
		onPanelSlide(transition)
		applyHeaderTranslation(transition)
	}

	override fun showMessage(message: String?) {
		// A pending survey takes precedence, and the message is then ignored.
		val surveyManager = surveyManager.takeIf { it.shouldShowSurvey() }
		when {
			surveyManager != null -> {
				surveyManager.showSurvey()
				reviewsViewModel.onSurveyShown()
				ReviewsUtils.setReviewsShown(true)
			}
			// reviewsView is shown only for a non-empty message that handleUrl accepts.
			!message.isNullOrEmpty() && handleUrl(message) -> reviewsView.show()
		}
	}

	fun createHomeScreen(): HomeScreen {
		return HomeScreen.newInstance(chatHandler)
	}

	fun createProvidersHub(): ProvidersHubFragment {
		return ProvidersHubFragment.newInstance(chatHandler) { providersHubFragment: ProvidersHubFragment ->
			val onLoginCancelled = { providersHubFragment.reloadContent() }
			loginDialog.show({
				// Posting to the main looper runs the login-success UI work on the main thread
				// whatever thread calls back.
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
		// Navigation and the login call touch UI, so they run on the UI thread.
		view.activityRef.runOnUiThread {
			if (relayNavigation(navigator)) {
				val screen = navigator as? Screen
				if (screen?.webViewModel != null) (navigator as? Screen)?.webViewModel?.openLogin()
			}
		}
	}


	fun initDeviceInfo() {
		// token is null when no value has been stored under that key.
		val preferences: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(view.activityRef)
		val token = preferences?.getString(
			"sharedPreferencesToken",
			null
		)

		UserUtils.setDeviceId(
			Settings.Secure.getString(
				view.activityRef.contentResolver,
				Settings.Secure.ANDROID_ID
			)
		)
		UserUtils.setToken(token)

		// Read the user agent from a temporary WebView
		val tempWebView = WebView(view.activityRef)
		val userAgent: String? = tempWebView.settings.userAgentString
		if (userAgent != null) {
			UserUtils.setUserAgent(userAgent)
		}
		// The temporary WebView is destroyed only after its user agent has been read.
		tempWebView.destroy()
		syncCookies()
	}

	override val badgeCount: Int
		get() = takeIf { hasPendingTab() }?.pendingTabIndex() ?: navigationController.getSelectedTabIndex()
}
