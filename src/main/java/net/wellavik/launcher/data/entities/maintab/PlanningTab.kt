package net.wellavik.launcher.data.entities.maintab

/**
 * A tab that links to the planning tools instead of holding content.
 */
class PlanningTab(
    id: Int,
    title: Int,
    icon: Int,
    private val analyticsEvent: String?,
) : MainTab(id, title, icon) {

    fun getAnalyticsEvent(): String? = analyticsEvent
}
