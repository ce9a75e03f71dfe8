package net.wellavik.launcher.environment.interfaces

/**
 * Read by EnvironmentUrls for the app name.
 */
interface StringsProvider {
	fun getString(resId: Int): String
}
