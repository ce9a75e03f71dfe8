package net.wellavik.launcher.utils

/**
 * Decides which links the app opens itself: its own pages.
 */
class DeepLinkManager {
    fun canHandle(url: String?): Boolean = UrlClassifier.isSupported(url)
}
