/*
 * A full-screen, cancelable dialog that hosts a LoginWebView under a toolbar. It implements
 * LoginScreen so login code can drive navigation, scripts, the toolbar and a loading indicator.
 * Construction inflates the layout, builds LoginCallbacksImpl from the given listeners, installs
 * its key listener, adds the web view and marks the app bar visible. onStart creates a
 * LifecycleHelper and onStop releases it, so setAppBarVisible refreshes the helper only while the
 * dialog is started.
 */
package net.wellavik.launcher.presentation.customviews.login

import android.app.Dialog
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import net.wellavik.framework.network.ConnectionAware
import net.wellavik.launcher.R
import net.wellavik.launcher.databinding.DialogLoginBinding
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.utils.LifecycleHelper
import net.wellavik.libraries.android.extensions.hideView
import net.wellavik.libraries.android.extensions.showView
import net.wellavik.planner.ui.views.loading.CorporateLoadingView

class LoginDialog(
    private val activity: AppCompatActivity,
    onUserHasLoggedListener: () -> Unit,
    onCloseListener: (() -> Unit)?,
    autoLoad: Boolean,
    private val onUrlChangeListener: ((url: String) -> Unit)?,
) : Dialog(activity, R.style.FullScreenDialogStyle), LoginScreen, LifecycleHelper.LifecycleCallbacks, ConnectionAware {

    private val binding = DialogLoginBinding.inflate(layoutInflater)

    /**
     * Property initializers and init run in declaration order, so binding and callbacks exist
     * before init calls setupWebView, which reads both.
     */
    private val callbacks: LoginCallbacks = LoginCallbacksImpl(this, onUserHasLoggedListener, onCloseListener)
    /**
     * This is assigned in createWebView during init. Every web view method below relies on it
     * being set.
     */
    private lateinit var loginWebView: LoginWebView

    private var lifecycleHelper: LifecycleHelper? = null

    private var loadingView: View? = null
    private var appBarVisible = true

    init {
        setContentView(binding.root)
        setCancelable(true)
        // The cast relies on the concrete type assigned to callbacks above.
        setOnKeyListener((callbacks as LoginCallbacksImpl).getKeyListener())
        setupWebView(autoLoad)
        // During construction lifecycleHelper is still null, so only the flag is stored; no
        // refresh happens yet.
        setAppBarVisible(true)
    }

    override fun isAppBarVisible(): Boolean = appBarVisible

    override fun getHostActivity(): AppCompatActivity {
        return activity
    }

    override fun onStart() {
        super.onStart()
        // A new helper is created on each start, and the previous one was released and cleared in
        // onStop.
        lifecycleHelper = LifecycleHelper(this)
    }

    override fun setWebViewHeight(height: Int) {
        // This cast holds because createWebView adds the view with RelativeLayout.LayoutParams.
        val layoutParams =
            loginWebView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = height
        loginWebView.layoutParams = layoutParams
    }

    override fun onStop() {
        lifecycleHelper?.let {
            it.release()
            lifecycleHelper = null
        }
        super.onStop()
    }

    private fun setupWebView(autoLoad: Boolean) {
        setupToolbar()
        createWebView(autoLoad)
    }

    private fun createWebView(autoLoad: Boolean) {
        val webView = LoginWebView(
            context,
            getHostActivity(),
            onUserHasLoggedListener = callbacks.getOnUserHasLoggedListener(),
            callbacks.getWebViewConfig(),
            callbacks.getOnLoginStartedListener(),
            callbacks.getOnLoginUrlListener(),
            callbacks.getOnLoginFailedListener(),
            callbacks.getOnUrlLoadedListener(),
            autoLoad = autoLoad,
            onUrlChangeListener = onUrlChangeListener,
        ).also {
            loginWebView = it
        }

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // The view fills the container. A loading view added later to the same container is drawn
        // after it, on top.
        binding.container.addView(webView, layoutParams)
    }

    fun setupToolbar() = with(binding.toolbar) {

        setOnMenuItemClickListener {
            // Only the close item cancels the dialog, invoking the close listener first. Any other
            // item returns false so menu handling continues.
            val dialogToCancel = when (it.itemId) {
                R.id.close -> {
                    this@LoginDialog
                }
                else -> {
                    null
                }
            }

            dialogToCancel?.let { dialog ->
                callbacks.getOnCloseListener()?.invoke()
                dialog.cancel()
                true
            } ?: false
        }
    }

    override fun runScript(script: String) {
        loginWebView.run {
            // The script runs in the current page.
            evaluateScript(script)
        }
    }

    override fun hideBackButton() {
        binding.toolbar.navigationIcon = null
    }

    override fun pauseWebView() {
        loginWebView.apply {
            pause()
        }
    }

    fun setAppBarVisible(visible: Boolean) {
        appBarVisible = visible
        lifecycleHelper?.refresh()
    }

    override fun stopWebView() {
        loginWebView.apply {
            stop()
        }
    }

    override fun resumeWebView() {
        loginWebView.apply {
            resume()
        }
    }

    override fun showBackButton() = with(binding.toolbar) {
        setNavigationIcon(R.drawable.prism_ic_back)
        setNavigationOnClickListener {
            loginWebView.goBack()
        }
    }

    override fun openUrl(url: String) {
        loadUrl(loginWebView, url)
    }

    override fun canGoBack(): Boolean = loginWebView.canGoBack()

    override fun goBack() {
        loginWebView.goBack()
    }

    override fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            showLoadingView()
        } else {
            hideLoadingView()
        }
    }

    override fun hideToolbar() {
        setAppBarVisible(false)
        // The flag is updated and the helper refreshed before the bar is actually hidden.
        binding.appBarLayout.hideView()
    }

    override fun showToolbar() {
        setAppBarVisible(true)
        binding.appBarLayout.showView()
    }

    override fun setTitle(title: String?) {
        // Empty titles, titles containing the "#TITLE#" placeholder, the environment domain, or
        // about:blank are skipped, and the toolbar keeps its previous title. For example,
        // "about:blank" leaves the title unchanged.
        if (!title.isNullOrEmpty() &&
            title.contains("#TITLE#").not() &&
            title.contains(EnvironmentUrls.domain).not() &&
            title.contains("about:blank").not()
        ) {
            binding.toolbar.setTitle(title)
        }
    }

    /**
     * The first call creates a CorporateLoadingView and adds it to the container. Later calls only
     * make that same view visible again.
     */
    private fun showLoadingView() = loadingView?.apply {
        visibility = View.VISIBLE
    } ?: CorporateLoadingView(context).let {
        loadingView = it
        binding.container.addView(it)
    }

    /**
     * If the loading view was never shown, loadingView is null and nothing happens.
     */
    private fun hideLoadingView() = loadingView?.let {
        it.hideView()
    }
}
