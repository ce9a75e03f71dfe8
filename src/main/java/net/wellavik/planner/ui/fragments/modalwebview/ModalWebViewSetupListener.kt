package net.wellavik.planner.ui.fragments.modalwebview

import android.webkit.WebView

/**
 * Sets up the modal's web view before it loads its page.
 */
interface ModalWebViewSetupListener {
    fun onWebViewCreated(webView: WebView)
}
