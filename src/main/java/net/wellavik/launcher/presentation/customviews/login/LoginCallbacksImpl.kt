package net.wellavik.launcher.presentation.customviews.login

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.KeyEvent
import android.webkit.WebView
import net.wellavik.framework.webview.WebViewConfig

/**
 * Drives [screen] from its login page: the loading overlay while a page loads, the page's title,
 * the back button while the page has history, and the back key through that history.
 */
class LoginCallbacksImpl(
    private val screen: LoginScreen,
    private val onUserHasLoggedListener: () -> Unit,
    private val onCloseListener: (() -> Unit)?,
) : LoginCallbacks {

    private val webViewConfig = object : WebViewConfig {
        override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
            screen.setLoadingVisible(true)
        }

        override fun onPageFinished(view: WebView?, url: String) {
            screen.setLoadingVisible(false)
            if (screen.canGoBack()) screen.showBackButton() else screen.hideBackButton()
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            screen.setTitle(title)
        }

        override fun onLoadResource(view: WebView?, url: String) {}
        override fun onUrlChanged(view: WebView?, url: String) {}
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false
    }

    override fun getOnUserHasLoggedListener(): () -> Unit = onUserHasLoggedListener
    override fun getOnCloseListener(): (() -> Unit)? = onCloseListener
    override fun getWebViewConfig(): WebViewConfig = webViewConfig

    // The page's social sign-in (Google, Facebook) has no native service in this app, so its
    // hooks stay empty.
    override fun getOnLoginStartedListener(): (() -> Unit)? = null
    override fun getOnLoginUrlListener(): ((String) -> Unit)? = null
    override fun getOnLoginFailedListener(): (() -> Unit)? = null
    override fun getOnUrlLoadedListener(): ((String) -> Unit)? = null

    /**
     * Back goes back through the page's history; without history the dialog handles it.
     */
    fun getKeyListener() = DialogInterface.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && screen.canGoBack()) {
            screen.goBack()
            true
        } else {
            false
        }
    }
}
