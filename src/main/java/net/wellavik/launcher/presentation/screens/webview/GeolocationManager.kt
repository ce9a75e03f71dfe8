package net.wellavik.launcher.presentation.screens.webview

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import net.wellavik.launcher.presentation.core.WebFragment
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider
import net.wellavik.navigation_structure.interfaces.NavigationScreen

/**
 * Gets the location permission for the web screens whose pages ask for the user's location (the
 * web view itself lets the page read it once the app holds the permission). The permission is
 * asked with request code [REQUEST_CODE] when the screen is shown, and again when its page has
 * loaded, until the user answers; a grant reloads the page.
 */
class GeolocationManager {

    private var requestingScreen: NavigationScreen? = null

    /** A city to search vendors in, which the vendor directory takes when it next shows. */
    var pendingCity: Provider.City? = null

    /** [screen]'s page asked for the location. */
    fun onScreenShown(screen: NavigationScreen?) {
        requestingScreen = screen
        askFor(screen)
    }

    fun onPageLoaded(screen: NavigationScreen) {
        if (screen === requestingScreen) askFor(screen)
    }

    /** The user's answer to the request. */
    fun onPermissionResult(granted: Boolean) {
        if (granted) (requestingScreen as? WebFragment)?.reload()
        requestingScreen = null
    }

    private fun askFor(screen: NavigationScreen?) {
        val activity = (screen as? Fragment)?.activity ?: return
        val granted = PERMISSIONS.any {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            requestingScreen = null
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE)
        }
    }

    companion object {
        const val REQUEST_CODE = 4
        private val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }
}
