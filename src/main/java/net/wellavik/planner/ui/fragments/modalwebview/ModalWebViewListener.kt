package net.wellavik.planner.ui.fragments.modalwebview

import android.webkit.WebView

/**
 * Decides the URLs the modal web view's page goes to: true keeps the page from loading [url].
 */
interface ModalWebViewListener {
    fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean
}
