package net.wellavik.launcher.presentation.vendors.filters.expanded

import android.app.Activity
import android.content.Intent
import android.net.Uri
import net.wellavik.launcher.domain.usecases.MainTabsUseCase
import net.wellavik.planner.ui.activities.external.ExternalActivity

/**
 * The expanded vendors filters: the vendors page of the app's web host for a search query (and
 * where it was opened from), opened for a result with [REQUEST_CODE].
 */
class FiltersExpandedActivity : ExternalActivity() {

    companion object {
        const val REQUEST_CODE = 22222

        /** The page keeps its own filters and city, so [clear] and [city] don't change it. */
        @Suppress("UNUSED_PARAMETER")
        fun start(activity: Activity, query: Map<String, Any?>, source: String?, clear: Boolean, city: Any?) {
            val url = Uri.parse(MainTabsUseCase.getVendorsUrl()).buildUpon()
            query.forEach { (key, value) -> value?.let { url.appendQueryParameter(key, it.toString()) } }
            source?.let { url.appendQueryParameter("source", it) }
            val intent = Intent(activity, FiltersExpandedActivity::class.java).putExtra(EXTRA_URL, url.toString())
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
