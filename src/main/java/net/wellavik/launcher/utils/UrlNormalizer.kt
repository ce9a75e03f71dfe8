package net.wellavik.launcher.utils

import android.app.Activity
import android.net.Uri
import java.net.MalformedURLException
import java.net.URL
import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * Turns the links the app is handed (by its pages, intents and menus) into URLs: the app's own
 * scheme becomes https, a link without a scheme gets https and a path gets the web host.
 */
object UrlNormalizer {

    /**
     * The URL of [url] once normalised. Throws [MalformedURLException] for null or what still is
     * no URL, such as an app link ("wedshoots://...").
     */
    fun toUrl(url: String?): URL {
        val link = url?.trim() ?: throw MalformedURLException("No URL")
        return URL(
            when {
                link.startsWith(EnvironmentUrls.appName + "://") ->
                    "https://" + link.removePrefix(EnvironmentUrls.appName + "://")
                link.startsWith("//") -> "https:$link"
                link.startsWith("/") -> EnvironmentUrls.webBaseUrl + link
                !link.contains("://") && !link.contains(":") -> "https://$link"
                else -> link
            }
        )
    }

    fun normalize(url: String): URL = toUrl(url)

    /**
     * Hands a web link to [openExternal] and a local page (a file or content URI) to [openFile].
     * Anything else is ignored.
     */
    fun resolve(activity: Activity, url: String?, openExternal: (String) -> Unit, openFile: (Uri) -> Unit) {
        val uri = url?.let { Uri.parse(it.trim()) } ?: return
        when (uri.scheme?.lowercase()) {
            "http", "https" -> openExternal(uri.toString())
            "file", "content" -> openFile(uri)
        }
    }
}
