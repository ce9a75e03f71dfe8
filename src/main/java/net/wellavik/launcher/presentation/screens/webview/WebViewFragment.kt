package net.wellavik.launcher.presentation.screens.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.URL
import net.wellavik.framework.webview.WebViewConfig
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.core.Screen
import net.wellavik.launcher.presentation.core.WebContentScreen
import net.wellavik.launcher.presentation.core.WebViewModel
import net.wellavik.launcher.presentation.core.WebViewModelContract
import net.wellavik.launcher.presentation.core.WebViewContainer
import net.wellavik.launcher.presentation.core.WebViewTab
import net.wellavik.launcher.presentation.core.BaseFragment
import net.wellavik.launcher.presentation.screens.main.MainScreen
import net.wellavik.launcher.utils.ImageCaptureHelper
import net.wellavik.navigation_structure.interfaces.TabScreen
import net.wellavik.navigation_structure.navigation.deepnavigationcontroller.DeepNavigationController
import org.koin.android.ext.android.inject

/**
 * The app's web screen: it shows [pageUrl] of the app's web host, with a progress bar while a page
 * loads, and tells its [listener] (the main screen) when its page is ready and how it scrolls;
 * the page's bridge calls go to the listener too. With [onLinkClicked] set, the links the page
 * opens go there instead of loading in the screen; a screen made with useInternalUrl first lets
 * the listener's tabs take the app's links.
 */
open class WebViewFragment :
    BaseFragment(),
    WebViewTab,
    WebContentScreen,
    NavigableScreenWebView,
    TabScreen,
    WebViewContainer,
    DeepNavigationController.Reselectable {

    var listener: WebViewScreen? = null
    var onLinkClicked: ((String) -> Unit)? = null
    private var plannerWebView: PlannerWebView? = null
    private var progressBar: ProgressBar? = null
    private var pullToRefresh: SwipeRefreshLayout? = null
    private val model by lazy { WebViewModel(this) }
    private val imageCaptureHelper: ImageCaptureHelper by inject()

    /** The page this screen opens. */
    open val pageUrl: String
        get() = requireArguments().getString(ARG_URL).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Restored with a new main screen, the screen is joined to it as it was to the one before
        val main = activity as? MainScreen
        if (main != null && savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_LISTENER)) listener = listener ?: main.viewModel as? WebViewScreen
            if (savedInstanceState.getBoolean(STATE_LINKS)) onLinkClicked = onLinkClicked ?: main::openLink
        }
        val webView = PlannerWebView(context, listener, model.initialUrl())
        webView.setOnWebViewEventListener(pageListener)
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ -> listener?.onScrollChanged(scrollY) }
        // A download the page starts goes to the main screen's download flow
        webView.setDownloadListener { url, _, _, mimetype, _ -> main?.viewModel?.startDownload(url, mimetype) }
        plannerWebView = webView
        val progress = ProgressBar(context).apply { visibility = View.GONE }
        progressBar = progress
        // Pulling the page reloads it, while the main screen has it on (see setPullToRefreshEnabled)
        val pull = SwipeRefreshLayout(context).apply {
            isEnabled = false
            setOnRefreshListener { reload() }
            addView(webView)
        }
        pullToRefresh = pull
        return FrameLayout(context).apply {
            addView(pull, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(progress, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_LISTENER, listener != null)
        outState.putBoolean(STATE_LINKS, onLinkClicked != null)
    }

    override fun onDestroyView() {
        plannerWebView?.destroy()
        plannerWebView = null
        progressBar = null
        pullToRefresh = null
        super.onDestroyView()
    }

    private val pageListener = object : WebViewConfig {
        override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
            if (arguments?.getBoolean(ARG_SHOW_PROGRESS, true) != false) setLoadingVisible(true)
            listener?.setPageReady(false)
        }

        override fun onPageFinished(view: WebView?, url: String) {
            setLoadingVisible(false)
            pullToRefresh?.isRefreshing = false
            listener?.setPageReady(true)
        }

        override fun onError(view: WebView?, url: String?) = model.onConnectionError()

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url == null) return false
            val onLink = onLinkClicked
            if (onLink != null) {
                onLink(url)
                return true
            }
            return arguments?.getBoolean(ARG_INTERNAL_URL) == true && isAppUrl(url) &&
                listener?.isInternalUrl(URL(url)) == true
        }

        override fun onLoadResource(view: WebView?, url: String) {}

        override fun onUrlChanged(view: WebView?, url: String) {}

        // The image comes from the camera or the gallery, as the user picks in the main screen's dialog
        override fun onShowFileChooser(callback: ValueCallback<Array<Uri>>): Boolean {
            val mainScreen = activity as? MainScreen ?: return false
            imageCaptureHelper.setUploadCallback(callback)
            mainScreen.showImageSourceDialog()
            return true
        }
    }

    private fun isAppUrl(url: String): Boolean =
        runCatching { URL(url).host.endsWith(EnvironmentUrls.domain) }.getOrDefault(false)

    fun setLoadingVisible(visible: Boolean) {
        progressBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setPullToRefreshEnabled(enabled: Boolean) {
        pullToRefresh?.isEnabled = enabled
    }

    /** The pull-to-refresh title: the screen's title, when it has one. */
    fun getPullHeader(): String? =
        arguments?.getInt(ARG_TITLE)?.takeIf { it != 0 }?.let { context?.getString(it) }

    override fun getWebView(): PlannerWebView? = plannerWebView

    override val webView: WebView?
        get() = plannerWebView

    override fun getWebViewModel(): WebViewModel = model

    override val webViewModel: WebViewModelContract
        get() = model

    override fun getWebViewScreen(): WebViewModel = model

    override fun loadUrl(url: String) = model.loadUrl(url)

    override fun reload() = model.reload()

    override fun setActive(active: Boolean) {
        model.isActive = active
    }

    override fun canGoBack(): Boolean = plannerWebView?.canGoBack() == true

    override fun goBack() {
        plannerWebView?.goBack()
    }

    /** Selected again while shown: the page goes back to its top. */
    override fun onReselected(isReselected: Boolean) {
        if (isReselected) plannerWebView?.scrollTo(0, 0)
    }

    override fun resumeScreen() {
        plannerWebView?.onResume()
    }

    override fun pauseScreen() {
        plannerWebView?.onPause()
    }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        private const val ARG_URL = "WebViewFragment.url"
        private const val ARG_TITLE = "WebViewFragment.title"
        private const val ARG_SHOW_PROGRESS = "WebViewFragment.showProgressOnLoad"
        private const val ARG_INTERNAL_URL = "WebViewFragment.useInternalUrl"
        private const val STATE_LISTENER = "WebViewFragment.listener"
        private const val STATE_LINKS = "WebViewFragment.onLinkClicked"

        /**
         * A screen of [url] for tab [tabIndex], with its tab's [title] and [icon] resources. The
         * icon, screen height and density serve the main screen's header, which the plain screen
         * does not draw.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            url: String,
            title: Int,
            icon: Int,
            screenHeight: Int,
            density: Float,
            tabIndex: Int,
            showProgressOnLoad: Boolean = true,
            useInternalUrl: Boolean = false,
            listener: WebViewScreen? = null,
        ): WebViewFragment = WebViewFragment().withPage(url, title, showProgressOnLoad, useInternalUrl, listener)

        /** Sets the screen's page and options; the section screens call it with their own page. */
        fun <T : WebViewFragment> T.withPage(
            url: String,
            title: Int = 0,
            showProgressOnLoad: Boolean = true,
            useInternalUrl: Boolean = false,
            listener: WebViewScreen? = null,
        ): T = apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putInt(ARG_TITLE, title)
                putBoolean(ARG_SHOW_PROGRESS, showProgressOnLoad)
                putBoolean(ARG_INTERNAL_URL, useInternalUrl)
            }
            this.listener = listener
        }
    }
}
