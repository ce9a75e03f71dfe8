/*
 * A listener interface whose only member is the onBackPressed callback.
 */
package net.wellavik.launcher.presentation.screens.providers

interface CitySearchBoxListener {
    fun onBackPressed()
}
