package net.wellavik.launcher.presentation.homescreen

import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment

typealias HomeScreen = HomeScreenFragment

/**
 * The home screen: the home page of the app's web host.
 */
class HomeScreenFragment : WebViewFragment() {

    override val pageUrl: String
        get() = MainTabsUseCase.getHomeUrl()

    fun refresh() = reload()

    companion object {
        /** [chatView] is the main screen's chat; the home page shows its own. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(chatView: Any?): HomeScreenFragment = HomeScreenFragment()
    }
}
