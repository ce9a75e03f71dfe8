/*
 * Read-only lookup of stored string preferences by key, with a default supplied by the caller.
 */
package net.wellavik.launcher.environment.interfaces

interface LocalPreferences {
	fun contains(key: String): Boolean
	fun getString(key: String, defValue: String): String
}
