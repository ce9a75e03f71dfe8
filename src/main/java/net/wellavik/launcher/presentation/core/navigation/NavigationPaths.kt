package net.wellavik.launcher.presentation.core.navigation

import java.net.URL
import net.wellavik.launcher.environment.providers.EnvironmentUrls

/**
 * Paths of the web host's sections that the main screen opens in screens of their own.
 */
object NavigationPaths {
    const val INBOX = "/inbox/"
    const val INBOX_CONVERSATION = "/inbox/conversation"
    const val TOOLS = "/tools/Main"
    const val GUEST_LIST = "/tools/Guests"
    const val CHECKLIST = "/tools/Checklist"
    const val TASK_DETAIL = "/tools/Checklist/task"

    private val chatPath = Regex("/(inbox|chat)(/.*)?")
    private val reviewsPath = Regex("/reviews(/.*)?")

    fun isChatPath(url: URL): Boolean = chatPath.matches(url.path)

    fun isReviewsPath(url: URL): Boolean = reviewsPath.matches(url.path)

    /** The URL of [path] on the app's web host. */
    fun pageUrl(path: String): String = EnvironmentUrls.webBaseUrl + path
}
