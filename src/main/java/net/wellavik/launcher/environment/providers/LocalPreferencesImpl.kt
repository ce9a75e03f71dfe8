package net.wellavik.launcher.environment.providers

import android.content.Context
import android.preference.PreferenceManager
import net.wellavik.launcher.environment.interfaces.LocalPreferences

/**
 * LocalPreferences over the app's default preferences, where the App$Domain... keys are stored.
 */
class LocalPreferencesImpl(private val context: Context) : LocalPreferences {

	private val preferences
		get() = PreferenceManager.getDefaultSharedPreferences(context)

	override fun contains(key: String): Boolean = preferences.contains(key)

	override fun getString(key: String, defValue: String): String =
		preferences.getString(key, defValue) ?: defValue
}
