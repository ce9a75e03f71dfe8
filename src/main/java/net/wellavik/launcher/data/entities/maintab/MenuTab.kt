package net.wellavik.launcher.data.entities.maintab

/**
 * The tab that opens the more menu.
 */
class MenuTab(id: Int, title: Int, icon: Int) : MainTab(id, title, icon)
