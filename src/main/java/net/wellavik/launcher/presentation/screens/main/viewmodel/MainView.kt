package net.wellavik.launcher.presentation.screens.main.viewmodel

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.LiveData

import java.net.URL

import net.wellavik.core.core_domain_auth.domain.entities.responses.AuthJsGatewayData
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu
import net.wellavik.launcher.data.entities.maintab.MainTab
import net.wellavik.launcher.data.entities.maintab.no_content.NoContentTab
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.screens.main.chat.ChatView
import net.wellavik.launcher.presentation.screens.main.moremenu.MoreMenu
import net.wellavik.launcher.presentation.screens.main.reviews.ReviewsView
import net.wellavik.launcher.presentation.screens.main.userstate.UserState
import net.wellavik.launcher.presentation.screens.providers.ProvidersFragmentHost
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager
import net.wellavik.launcher.utils.LocationUtils
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.libraries.httpclient.client.HttpClient
import net.wellavik.navigation_structure.interfaces.NavigationStructure
import net.wellavik.planner.multi.auth.activities.auth.model.AuthSession
import net.wellavik.planner.ui.views.connectionerror.ConnectionErrorListener

/**
 * Main screen contract. Implementations must also satisfy ConnectionErrorListener and
 * ProvidersFragmentHost, so one instance can be passed wherever either is expected. Most
 * parameters are nullable, so implementations have to accept null rather than assume callers
 * checked first.
 */
interface MainView : ConnectionErrorListener, ProvidersFragmentHost {
    fun finishView()

    fun getMainTabs(): List<MainTab>

    fun getCurrentTabIndex(): Int

    fun refreshTabs()

    fun isPanelExpanded(): Boolean

    fun getCompositeDisposable(): io.reactivex.disposables.b

    fun showDialog(title: String, body: String)

    fun getSelectedTab(): Int

    fun setErrorMessage(msg: String?)

    fun setLoadingOverlay(loading: Boolean)

    fun setMenuEnabled(enabled: Boolean)

    fun setSwipeEnabled(enabled: Boolean)

    fun setTabPosition(position: Int)

    fun showPanel()

    fun selectTab(position: Int)

    fun setTabState(enabled: Boolean, text: String, milliseconds: Int)

    fun setNavigationVisible(visible: Boolean)

    fun getLocationHelper(): LocationUtils.LocationHelper

    fun setHeaderVisible(visible: Boolean)

    fun showEmptyState()

    fun getReviewsView(): ReviewsView

    fun handleIntent(intent: Intent?)

    fun setPageIndex(index: Int)

    fun hideMenu()

    fun clearCache()

    fun showToast(s: String?)

    fun isLoggedIn(): Boolean

    fun setTitle(title: String?)

    fun setBackEnabled(enabled: Boolean)

    fun setRefreshing(refreshing: Boolean)

    fun scrollToTop()

    fun getBadgeCount(): Int

    fun onGUIDReceived(guid: String?)

    fun hideKeyboard()

    fun setBanner(title: String?, text: String?)

    fun collapsePanel()

    fun getChatView(): ChatView

    fun openUrl(url: URL?, keepInApp: Boolean)

    fun refreshHome()

    fun hideBadge()

    fun trackEvent(event: String?, label: String?)

    fun openWebLink(pageUrl: String?, pageTitle: String?)

    fun setBubbleVisible(visible: Boolean)

    fun resumeView()

    fun setBadgeCount(count: Int)

    fun onAuthResult(authSession: AuthSession?)

    fun onAuthDataReceived(proceedWithCheckout: Boolean, authJsGatewayData: AuthJsGatewayData?)

    fun setUserMenu(userMenu: UserMenu?)

    fun appFacebookLogin()

    fun setHttpClient(httpClient: HttpClient?)

    fun onRestoreInstanceState(savedInstanceState: Bundle?)

    /**
     * outState is nullable, so an implementation must check it before writing into it.
     */
    fun onSaveInstanceState(outState: Bundle?)

    fun setWelcomeMessage(text: String?)

    fun setUserName(text: String?)

    fun onNewIntent(intent: Intent?)

    /**
     * Null is a legal ViewState value here, so observers must handle it.
     */
    fun getViewState(): LiveData<ViewState?>

    fun getUserStateView(): UserState

    fun onLogout()

    fun showSplash()

    fun loadJavascriptPage(pageId: String?, pageTitle: String?, pageUrl: String?, needsAppHeaders: Boolean, javascriptInterfaceManager: JsInterfaceManager?)

    fun openLogin()

    fun openDeepLink(deepLink: String?, requestCode: String?)

    fun refreshUserState()

    fun notifyUser(msg: String?, deeplink: String?)

    fun openConcierge(deeplink: String?, title: String?)

    fun loadWebPage(subtitle: String?, pageTitle: String?, pageUrl: String?, needsAppHeaders: Boolean, javascriptInterfaceManager: JsInterfaceManager?)

    fun showDialogMessage(title: String?, message: String?, buttonText: String?)

    fun setSubtitle(subtitle: String?)

    fun onBackPressed()

    fun closeMenu()

    fun sendMessage(action: String?, to: String?, from: String?)

    fun getNavigationHost(): Screen

    /**
     * Unlike getBadgeCount, this may return null, so callers need a fallback before doing
     * arithmetic or comparisons with the result.
     */
    fun getNotificationCount(): Int?

    fun showEmptyTab(emptyTab: NoContentTab?)

    fun showSnackbar(msg: String?)

    fun startLogin()

    fun showNotification(title: String?, text: String?, notificationId: Int)

    fun dismissLoading()

    fun onPause()

    fun onResume()

    fun updateTitle(title: String?, animated: Boolean)

    fun getMoreMenuView(): MoreMenu

    fun googleLogin()

    fun googleLoginWithCallback(url: String?)

    fun facebookLoginWithCallback(url: String?)

    fun setProgressVisible(visible: Boolean)

    fun clearBadge()

    fun showError(msg: String?)

    /**
     * Callers may omit isExternalLink, which is then false. The default lives on the interface,
     * and Kotlin forbids an override from redeclaring it, so every implementation sees the same
     * value.
     */
    fun dispatchInnerNavigation(url: URL?, exploreUrl: URL?, isExternalLink: Boolean = false): Boolean

    /**
     * Omitted arguments resolve to page 0, not expanded and not the alternate menu. As with any
     * interface default, implementations cannot change these values.
     */
    fun makeMenuUrl(menuID: String?, page: Int = 0, expanded: Boolean = false, useAlternateMenu: Boolean = false)

    fun openMyProfile()

    fun hideProgress()

    fun openExternalLink(title: String?, url: String?)

    fun showKeyboard()

    fun setUp(context: Context?)

    fun reload(context: Context?)

    fun getNavigationStructure(): NavigationStructure

    fun openLink(link: String?, inApp: Boolean)

    fun refreshMenu()
}
