package io.branch.roots

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Stand-in for Branch Roots (app-to-app links), which Maven Central does not serve. It opens the
 * link with whatever the device resolves it to: an app that claims it is reported as launched, a
 * browser (or nothing but the link itself) as the web fallback.
 */
class Roots(private val activity: Activity, private val url: String) {

    interface IRootsEvents {
        fun onAppLaunched(appName: String?, packageName: String?)

        fun onFallbackUrlOpened(url: String?)

        fun onPlayStoreOpened(appName: String?, packageName: String?)
    }

    private var callback: IRootsEvents? = null

    fun setRootsConnectionEventsCallback(callback: IRootsEvents): Roots = apply { this.callback = callback }

    fun connect() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val app = activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        val isBrowser = app == null ||
            activity.packageManager.resolveActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
                PackageManager.MATCH_DEFAULT_ONLY,
            )?.activityInfo?.packageName == app.packageName
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Nothing opens the link: it stays the fallback
        }
        if (isBrowser) {
            callback?.onFallbackUrlOpened(url)
        } else {
            callback?.onAppLaunched(app?.loadLabel(activity.packageManager)?.toString(), app?.packageName)
        }
    }
}
