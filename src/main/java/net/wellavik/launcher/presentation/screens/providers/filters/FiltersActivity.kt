package net.wellavik.launcher.presentation.screens.providers.filters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.planner.ui.activities.external.ExternalActivity

/**
 * The vendors filters: the vendors page of the app's web host for a group and sector, opened for
 * a result with [REQUEST_CODE].
 */
class FiltersActivity : ExternalActivity() {

    companion object {
        const val REQUEST_CODE = 11111

        /** The page keeps its own filters, so [filters] and [clear] don't change it. */
        @Suppress("UNUSED_PARAMETER")
        fun start(activity: Activity, groupId: String?, sectorId: String?, filters: Any?, clear: Boolean) {
            val url = Uri.parse(MainTabsUseCase.getVendorsUrl()).buildUpon()
            groupId?.let { url.appendQueryParameter("id_grupo", it) }
            sectorId?.let { url.appendQueryParameter("id_sector", it) }
            val intent = Intent(activity, FiltersActivity::class.java).putExtra(EXTRA_URL, url.toString())
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
