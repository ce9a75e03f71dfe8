package net.wellavik.launcher.presentation.customviews.login

import net.wellavik.framework.webview.WebViewConfig

/**
 * The listeners a login dialog hands to its web view and toolbar.
 */
interface LoginCallbacks {
    fun getOnUserHasLoggedListener(): () -> Unit
    fun getOnCloseListener(): (() -> Unit)?
    fun getWebViewConfig(): WebViewConfig
    fun getOnLoginStartedListener(): (() -> Unit)?
    fun getOnLoginUrlListener(): ((String) -> Unit)?
    fun getOnLoginFailedListener(): (() -> Unit)?
    fun getOnUrlLoadedListener(): ((String) -> Unit)?
}
