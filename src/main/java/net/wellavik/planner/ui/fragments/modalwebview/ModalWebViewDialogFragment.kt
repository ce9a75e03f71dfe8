/*
 * newInstance stores the URL and title in arguments and the two listeners in fields; onCreateView
 * builds a JavaScript-enabled web view, routes its navigations through the listener, lets the
 * setup listener work on it, then loads the URL.
 */
package net.wellavik.planner.ui.fragments.modalwebview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment

/**
 * A page of the app's web host shown in a dialog over the main screen, with its title. The
 * listener decides where the page may go, and the setup listener prepares the web view first.
 */
class ModalWebViewDialogFragment : DialogFragment() {

    private var listener: ModalWebViewListener? = null
    private var setupListener: ModalWebViewSetupListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(requireArguments().getString(ARG_TITLE))
        val webView = WebView(inflater.context)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Only a listener answering true stops the load; with no listener, or false, the web
            // view loads the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                listener?.shouldOverrideUrlLoading(view, request.url.toString()) == true
        }
        // Runs before loadUrl, so whatever the setup listener sets on the web view applies from
        // the first request.
        setupListener?.onWebViewCreated(webView)
        requireArguments().getString(ARG_URL)?.let(webView::loadUrl)
        return webView
    }

    companion object {
        private const val ARG_URL = "ModalWebViewDialogFragment.url"
        private const val ARG_TITLE = "ModalWebViewDialogFragment.title"

        fun newInstance(
            url: String,
            title: String?,
            listener: ModalWebViewListener?,
            setupListener: ModalWebViewSetupListener?,
        ): ModalWebViewDialogFragment = ModalWebViewDialogFragment().apply {
            // URL and title go in arguments, which the fragment manager keeps with the fragment;
            // the listeners are only fields.
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
            }
            this.listener = listener
            this.setupListener = setupListener
        }
    }
}
