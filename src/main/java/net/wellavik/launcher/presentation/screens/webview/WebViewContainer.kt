package net.wellavik.launcher.presentation.screens.webview

typealias WebViewContainer = net.wellavik.launcher.presentation.core.WebViewContainer
