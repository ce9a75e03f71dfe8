package net.wellavik.launcher.presentation.screens.providers.hub

import com.google.android.material.appbar.AppBarLayout
import net.wellavik.launcher.MainApplication
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment

/**
 * The providers hub: the root of the typed vendors tab, the native vendor directory over all
 * categories under the tab's title. Its favourite heart asks the main screen for login, which
 * reloads the list afterwards.
 */
class ProvidersHubFragment : VendorsFragment() {

    fun reloadContent() = refreshVendors()

    fun setExpanded(expanded: Boolean) {
        view?.findViewById<AppBarLayout>(R.id.header)?.setExpanded(expanded)
    }

    companion object {
        fun newInstance(chatView: ChatManager, onLoginRequested: (ProvidersHubFragment) -> Unit): ProvidersHubFragment =
            ProvidersHubFragment().apply {
                arguments = buildArguments(MainApplication.context.getString(R.string.page_title_vendors), null, null, null, null)
                chatManager = chatView
                this.onLoginRequested = { onLoginRequested(this) }
            }
    }
}
