package net.wellavik.launcher.presentation.core

import net.wellavik.launcher.presentation.screens.webview.PlannerWebView

/**
 * A screen that holds a web view (null until its view is created).
 */
interface WebViewContainer {
    fun getWebView(): PlannerWebView?
}
