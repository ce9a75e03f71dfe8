/*
 * Maps each backend section key to one fixed path segment, and wraps the map in EnvironmentValues
 * so readers get it whole.
 */
package net.wellavik.launcher.environment

/**
 * Paths of the backend sections, read by EnvironmentUrls under their EnvironmentKey.
 */
object EnvironmentConstants {

	enum class EnvironmentKey {
		CORE,
		NATIVE_HOME,
		NATIVE_INBOX,
		NATIVE_CHAT,
		NATIVE_CHECKLIST,
		NATIVE_ONBOARDING,
		NATIVE_VENDORS,
		NATIVE_VENDORS_EXPANDED,
		PUSHER,
	}

	class EnvironmentValues(private val values: Map<EnvironmentKey, String>) {
		fun asMap(): Map<EnvironmentKey, String> = values
	}

	/**
	 * Every EnvironmentKey has an entry, so lookups by key in asMap never come back null.
	 */
	val environmentValues = EnvironmentValues(
		mapOf(
			EnvironmentKey.CORE to "core",
			EnvironmentKey.NATIVE_HOME to "home",
			EnvironmentKey.NATIVE_INBOX to "inbox",
			EnvironmentKey.NATIVE_CHAT to "chat",
			EnvironmentKey.NATIVE_CHECKLIST to "native",
			EnvironmentKey.NATIVE_ONBOARDING to "onboarding",
			EnvironmentKey.NATIVE_VENDORS to "vendors",
			EnvironmentKey.NATIVE_VENDORS_EXPANDED to "vendors-expanded",
			EnvironmentKey.PUSHER to "pusher",
		)
	)
}
