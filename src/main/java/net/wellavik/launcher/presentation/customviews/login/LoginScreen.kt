/*
 * The operations login code uses to drive its host: web view navigation and lifecycle, scripts,
 * back button, toolbar, loading state, title and dismissal.
 */
package net.wellavik.launcher.presentation.customviews.login

import android.app.Activity

interface LoginScreen {

    fun getHostActivity(): Activity

    fun runScript(script: String)
    fun openUrl(url: String)
    fun hideBackButton()
    fun showBackButton()

    fun pauseWebView()
    fun resumeWebView()
    fun stopWebView()

    fun canGoBack(): Boolean
    fun goBack()

    fun setLoadingVisible(visible: Boolean)
    fun hideToolbar()
    fun showToolbar()

    fun setTitle(title: String?)

    /**
     * LoginDialog satisfies this through the cancel it inherits from Dialog.
     */
    fun cancel()
}
