package net.wellavik.launcher.presentation.screens.webview

import android.content.Intent
import java.net.URL
import net.wellavik.launcher.utils.DownloadHelper
import net.wellavik.launcher.presentation.core.NavigableScreen
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.planner.lib.legacy.LegacyBridge

/**
 * The main screen as its web screens see it: they report their pages' progress, scroll and
 * readiness, ask it where app links go, and hand it their pages' calls ([LegacyBridge]).
 */
interface WebViewScreen : LegacyBridge {
    /** Told of the downloads its pages start. */
    var downloadResultListener: DownloadHelper.DownloadResultListener

    /** Whether a main tab takes [url]; that tab then opens it. */
    fun isInternalUrl(url: URL): Boolean

    fun handleUrl(url: String): Boolean

    fun getNavigator(): NavigationScreen?

    fun getNavigableScreen(): NavigableScreen?

    val lastTabWithContent: Int

    fun getIntent(): Intent?

    fun isFabVisible(): Boolean

    fun setPageReady(ready: Boolean)

    fun onWebProgress(offset: Float)

    fun onScrollChanged(dY: Int)

    fun getHeaderOffset(): Float

    fun setHeaderOffset(offset: Float)

    fun setSlideOffset(offset: Float)

    fun getSlideOffset(): Float

    fun resumePendingCallback()

    fun reloadCurrentUrl()
}
