package net.wellavik.launcher.domain.managers

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Branch links (on app.link or bnc.lt hosts) are only resolved by Branch's own redirect, so they
 * are handed to the browser, which follows it back to the right app or page.
 */
class BranchManager(private val context: Context) {

    fun handleUrl(url: String?): Boolean {
        val host = url?.let { Uri.parse(it).host }?.lowercase() ?: return false
        if (!BRANCH_HOSTS.any { host == it || host.endsWith(".$it") }) {
            return false
        }
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    private companion object {
        val BRANCH_HOSTS = listOf("app.link", "bnc.lt")
    }
}
