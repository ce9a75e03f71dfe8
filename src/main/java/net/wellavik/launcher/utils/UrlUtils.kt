package net.wellavik.launcher.utils

import java.net.URL

/**
 * URL helpers of the main screen; parsing is [UrlNormalizer]'s.
 */
object UrlUtils {
    fun toUrl(url: String?): URL = UrlNormalizer.toUrl(url)
}
