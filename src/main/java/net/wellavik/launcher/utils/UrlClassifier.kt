package net.wellavik.launcher.utils

import java.net.MalformedURLException
import java.net.URL
import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * Tells the app's own pages (http or https on the app's domain) from other links.
 */
object UrlClassifier {

    fun isSupported(url: String?): Boolean {
        val parsed = parse(url) ?: return false
        return (parsed.protocol == "https" || parsed.protocol == "http") &&
            parsed.host.lowercase().endsWith(EnvironmentUrls.domain.substringBefore(":").lowercase())
    }

    /**
     * Whether both links show the same page: same host and path, whatever their query, fragment
     * or trailing slash.
     */
    fun matches(url: String?, other: String?): Boolean {
        val first = parse(url) ?: return false
        val second = parse(other) ?: return false
        return first.host.equals(second.host, ignoreCase = true) &&
            first.path.trimEnd('/') == second.path.trimEnd('/')
    }

    private fun parse(url: String?): URL? =
        try {
            UrlNormalizer.toUrl(url)
        } catch (e: MalformedURLException) {
            null
        }
}
