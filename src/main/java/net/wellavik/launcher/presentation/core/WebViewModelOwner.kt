package net.wellavik.launcher.presentation.core

/**
 * A screen whose page is driven by a web view model.
 */
interface WebViewModelOwner {
    val webViewModel: WebViewModelContract?
}
