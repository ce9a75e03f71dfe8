package net.wellavik.launcher.presentation.screens.providers.hub

import com.google.android.material.appbar.AppBarLayout
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.main.chat.ChatManager
import net.wellavik.launcher.presentation.screens.providers.vendors.VendorsFragment

/**
 * The providers hub: the root of the typed vendors tab, the native vendor directory over all
 * categories. The directory asks for login itself (its favourite heart).
 */
class ProvidersHubFragment : VendorsFragment() {

    fun reloadContent() = refreshVendorList()

    fun setExpanded(expanded: Boolean) {
        view?.findViewById<AppBarLayout>(R.id.header)?.setExpanded(expanded)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(chatView: ChatManager, onLoginRequested: (ProvidersHubFragment) -> Unit): ProvidersHubFragment =
            ProvidersHubFragment().apply {
                arguments = buildArguments(null, null, null, null, null)
                chatManager = chatView
            }
    }
}
