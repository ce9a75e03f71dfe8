package net.wellavik.launcher.commons.data.utils

import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * Links of the web host that open the maker's other apps (through their app links).
 */
object DeepLinks {
    fun getWedshootsUrl(): String = "${EnvironmentUrls.webBaseUrl}/app-guests-photos.php"
}
