/*
 * Declares the contract for the launcher's main screen, covering tab selection and badges, web
 * page and deep link loading, login flows, navigation state, and Android lifecycle and
 * instance-state callbacks. Because it extends ConnectionErrorListener and ProvidersFragmentHost,
 * any implementation also owns those callbacks. Every member is abstract except the parameter
 * defaults on navigateInner and createWebViewFragment, so an implementation must supply all of
 * them. The interface fixes no call order, so any sequencing between initialize, loadInitialData
 * and the lifecycle methods rests with implementations and their callers.
 */
package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData

import io.reactivex.disposables.CompositeDisposable

import java.net.URL

import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.no_content.NoContentState
import net.wellavik.launcher.environment.providers.Environment
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.navigation.NavigationExtras
import net.wellavik.launcher.presentation.core.navigation.NavigationState
import net.wellavik.launcher.presentation.screens.main.chat.ChatView
import net.wellavik.launcher.presentation.screens.main.inbox.InboxManager
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenu
import net.wellavik.launcher.presentation.screens.main.reviews.ReviewsView
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.providers.ProvidersFragmentHost
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.libraries.httpclient.client.HttpCallSummary
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.planner.multi.auth.activities.auth.model.AuthSession
import net.wellavik.planner.ui.views.connectionerror.ConnectionErrorListener

interface MainView : ConnectionErrorListener, ProvidersFragmentHost {
    fun finishView()

    /**
     * Typed as a read-only List, so callers cannot add or remove tabs through this property,
     * though an implementation may still return a list whose contents differ between reads.
     */
    val mainTabs: List<MainTab>

    /**
     * This, getSelectedTabIndex and getShownTabIndex return a non-null Int, while
     * getCurrentNavigationTab and getFirstNativeTabIndex may return null.
     */
    fun getCurrentTabIndex(): Int

    fun startContactsImport()

    val isPanelExpanded: Boolean

    /**
     * Returns an RxJava CompositeDisposable, so every subscription added to it is disposed
     * together when it is disposed, and any added after that point is disposed at once.
     */
    fun getDisposables(): CompositeDisposable

    /**
     * downloadURL is nullable but type is not, so implementations must cope with a missing URL.
     */
    fun startDownload(downloadURL: String?, type: String)

    fun getSelectedTabIndex(): Int

    fun setLoadingOverlay(loading: Boolean)

    fun setMenuEnabled(enabled: Boolean)

    fun setSwipeEnabled(enabled: Boolean)

    fun setTabPosition(position: Int)

    fun downloadPendingFile()

    fun openInboxConversation(position: Int)

    /**
     * countTasksLabel is nullable, so a label may be absent even when showTasks is true.
     */
    fun setTabState(showTasks: Boolean, countTasksLabel: String?, tabPosition: Int)

    fun setNavigationVisible(visible: Boolean)

    fun setHeaderVisible(visible: Boolean)

    fun initialize()

    fun getReviewsView(): ReviewsView

    /**
     * Both this and onNewIntent accept a null Intent, so implementations must tolerate one.
     */
    fun handleLaunchIntent(intent: Intent?)

    fun setPageIndex(index: Int)

    fun showToast(channel: String?)

    val isLoggedIn: Boolean

    fun setBackEnabled(enabled: Boolean)

    fun setRefreshing(refreshing: Boolean)

    fun scrollToTop()

    fun getShownTabIndex(): Int

    fun onGUIDReceived(guid: String)

    fun updatePullToRefresh()

    fun setBanner(title: String?, text: String?)

    fun getChatView(): ChatView

    /**
     * Takes a non-null URL, so callers holding a string must build the URL first, and a malformed
     * string throws MalformedURLException before this is reached.
     */
    fun updateCurrentUrl(nextURL: URL, isLoggedIn: Boolean)

    fun refreshHome()

    fun observeConnectivity()

    fun showTabBadge(category: String?, action: String?)

    fun openWebLink(link: String?, dataEncoded: String)

    fun setBubbleVisible(visible: Boolean)

    fun setBadgeCount(count: Int)

    fun onAuthResult(authSession: AuthSession)

    fun onAuthJsGatewayResponse(success: Boolean, data: AuthJsGatewayData?)

    fun onUserMenuLoaded(userMenu: UserMenu?)

    fun appFacebookLogin()

    fun handleHttpCallSummary(httpCallSummary: HttpCallSummary)

    /**
     * The Bundle is non-null here, whereas Android passes a nullable savedInstanceState to
     * onCreate, so callers must check it before forwarding.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle)

    fun onSaveInstanceState(outState: Bundle)

    fun setWelcomeMessage(url: String?)

    fun onNewIntent(intent: Intent?)

    fun getViewState(): LiveData<ViewState>

    val userStateView: UserState

    fun onLogout()

    fun loadUserMenu()

    /**
     * jsInterfaceManager is nullable here and in loadWebPage, so either page loader may be asked
     * to load without one.
     */
    fun loadJavascriptPage(operation: String?, text: String?, selfTab: String?, shouldReload: Boolean, jsInterfaceManager: JsInterfaceManager?)

    fun openLogin()

    fun openDeepLink(deepLink: String?)

    /**
     * Unlike most link openers here, both links are non-null, so callers must supply a value for
     * the authenticated and the unauthenticated case alike.
     */
    fun openToolLink(authLink: String, unauthLink: String)

    fun refreshUserState()

    /**
     * Both arguments are non-null, so callers must resolve missing values before calling.
     */
    fun notifyUser(errorCallbackBase64: String, targetUrlJSONBase64: String)

    fun openConcierge(conciergeMessage: String?, postRequestPayload: String?)

    fun loadWebPage(action: String?, body: String?, headers: String?, isSameView: Boolean, jsInterfaceManager: JsInterfaceManager?)

    fun showDialogMessage(title: String?, message: String?, url: String?)

    fun handleJsonMessage(jsonString: String)

    fun onBackPressed()

    fun showReviewsPrompt()

    fun sendMessage(messageType: String, title: String?, body: String?)

    /**
     * May return null, so callers need a check before using the screen.
     */
    fun getCurrentWebViewScreen(): Screen?

    /**
     * Unlike getShownTabIndex, this may return null, so callers need a fallback before doing
     * arithmetic or comparisons with the result.
     */
    fun getFirstNativeTabIndex(): Int?

    fun showEmptyTab(noContent: NoContentState?)

    fun onCameraSelected(context: Context)

    fun showNotification(type: String?, data: String?, position: Int)

    fun dismissLoading()

    fun onPause()

    fun onResume()

    fun updateTitle(vendorId: String, selected: Boolean)

    fun getMoreMenu(): MoreMenu

    fun googleLogin()

    fun googleLoginWithCallback(callback: String?)

    fun facebookLoginWithCallback(callback: String?)

    fun setProgressVisible(visible: Boolean)

    fun clearBadge()

    fun showError(channel: String?)

    /**
     * Callers may omit isSilent, which is then false. The default lives on the interface,
     * and Kotlin forbids an override from redeclaring it, so every implementation sees the same
     * value.
     */
    fun navigateInner(retainUrl: URL?, nextUrl: URL, isSilent: Boolean = false): Boolean

    fun openMyProfile()

    fun disposeConnectionChanges()

    fun downloadToDefaultLocation(url: String?, type: String)

    fun onGallerySelected(context: Context)

    fun reload()

    /**
     * showProgressOnLoad defaults to true and useInternalUrl to false; positional calls must keep this parameter order.
     */
    fun createWebViewFragment(url: String?, tabIndex: Int, showProgressOnLoad: Boolean = true, useInternalUrl: Boolean = false,)

    fun showFragmentBadge(tabPosition: Int?)

    /**
     * Nullable, unlike getHomeFragment, so callers must check the result.
     */
    fun getFragmentAt(index: Int,): Fragment?

    fun getHomeFragment(): Fragment

    fun refreshTab(index: Int)

    fun loadInitialData()

    fun setEnvironment(environment: Environment)

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun onTermsResult(accepted: Boolean)

    fun onCalendarPermissionResult(granted: Boolean)

    /**
     * Returns Any?, so callers must check for null and for the expected type before using the
     * result.
     */
    fun getPendingFileAction(): Any?

    fun savePendingImage()

    fun onFloatingButtonClick()

    fun onPusherClick()

    /**
     * Non-null, like getNavigationState, getNavigationExtras and getInboxManager, so callers need
     * no null check on these getters.
     */
    fun getUserSession(): UserSession

    fun openTask(taskId: String, fromEvent: Boolean)

    fun openSection(section: String, fromEvent: Boolean)

    fun openVendor(fromEvent: Boolean, vendorId: String, tabIndex: Int)

    fun changeTab(index: Int)

    fun showRsvpTab()

    fun refreshScreen()

    fun setLocationRequested(requested: Boolean)

    /**
     * Nullable, unlike getToolsScreen, so callers must handle the case where no last screen
     * exists.
     */
    fun getLastScreen(): NavigationScreen?

    fun setReloadFlag(reload: Boolean)

    fun onAppForeground()

    fun onRootScreenShown()

    fun onChildScreenShown()

    /**
     * May return null, while setCurrentTab takes a non-null index, so a result from here cannot be
     * passed back without a fallback value.
     */
    fun getCurrentNavigationTab(): Int?

    fun setCurrentTab(index: Int)

    fun onSnackBarAction(action: String?)

    fun getNavigationState(): NavigationState

    fun getNavigationExtras(): NavigationExtras

    fun getInboxManager(): InboxManager

    fun isGuestMode(): Boolean

    fun getToolsScreen(): NavigationScreen

    /**
     * The action is nullable, so passing null is allowed by the signature.
     */
    fun setPendingAction(action: String?)

    fun setToolsOpen(open: Boolean)

    fun onLoginStateChanged(isLogged: Boolean)
}
