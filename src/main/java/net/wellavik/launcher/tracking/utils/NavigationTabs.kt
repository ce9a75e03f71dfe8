/*
 * Four tab names, fixed at first use; the last is inspiración if FeatureFlags.isInfo or
 * isFavorites is true, else comunidad.
 */
package net.wellavik.launcher.tracking.utils

import net.wellavik.launcher.commons.utils.FeatureFlags

object NavigationTabs {
  val tabs: Array<String>

  init {
    tabs = arrayOf(
      "tools",
      "directorio",
      "inspiración",
      if (FeatureFlags.isInfo() || FeatureFlags.isFavorites()) "inspiración" else "comunidad"
    )
  }
}
