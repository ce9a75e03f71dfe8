package net.wellavik.launcher.presentation.screens.providers.hub

import android.net.Uri
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.webview.WebViewFragment

/**
 * The providers hub: the vendors page of the app's web host. When its page goes to the login
 * page, the hub asks the main screen to log the user in instead.
 */
class ProvidersHubFragment : WebViewFragment() {

    override val pageUrl: String
        get() = MainTabsUseCase.getVendorsUrl()

    fun reloadContent() = reload()

    /** The plain hub has no header to expand or collapse. */
    @Suppress("UNUSED_PARAMETER")
    fun setExpanded(expanded: Boolean) {}

    companion object {
        /** [chatView] is the main screen's chat; the vendors page shows its own. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(chatView: Any?, onLoginRequested: (ProvidersHubFragment) -> Unit): ProvidersHubFragment =
            ProvidersHubFragment().apply {
                onLinkClicked = { url ->
                    if (Uri.parse(url).path == Uri.parse(EnvironmentUrls.loginUrl).path) onLoginRequested(this) else loadUrl(url)
                }
            }
    }
}
