/*
 * Builds the app's service hosts and URLs from subdomains and a domain kept in LocalPreferences,
 * falling back to fixed defaults when a key is absent. Endpoint paths come from
 * EnvironmentConstants. initialize must store both sources first. Every getter then reads them
 * again, so a changed preference shows up on the next access.
 */
package net.wellavik.launcher.environment.providers

import android.net.Uri
import net.wellavik.launcher.environment.EnvironmentConstants
import net.wellavik.launcher.environment.interfaces.LocalPreferences
import net.wellavik.launcher.environment.interfaces.StringsProvider

/**
 * Environment helper.
 * Retrieves main URLs.
 */
object EnvironmentUrls {

	private var appNameResId = 0

	/**
	 * These are lateinit, so any getter that runs before initialize throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var localPreferences: LocalPreferences
	private lateinit var stringsProvider: StringsProvider

	fun initialize(
		localPreferences: LocalPreferences,
		stringsProvider: StringsProvider,
		appNameResId: Int,
	) {
		this.localPreferences = localPreferences
		this.stringsProvider = stringsProvider
		this.appNameResId = appNameResId
	}

	val appName: String
		get() = stringsProvider.getString(appNameResId)

	val domain: String
		get() = localPreferences.getString("App\$Domain", "app-domain.example")

	val apiSubdomainPreference: String
		get() = localPreferences.getString(
			"App\$DomainApi",
			"api"
		)

	val bpApiSubdomainPreference: String
		get() = localPreferences.getString(
			"App\$DomainApiBp",
			"bpapi"
		)

	val mobileSubdomainPreference: String
		get() = localPreferences.getString(
			"App\$DomainMobile",
			"m"
		)

	val webSubdomainPreference: String
		get() = localPreferences.getString(
			"App\$DomainWeb",
			"www"
		)

	/**
	 * An absent key falls back to www and gives false, while a stored "beta" gives true.
	 */
	val isCustomWebSubdomain: Boolean
		get() = "www" != webSubdomainPreference

	// Stored subdomain if the preference exists, otherwise the default one, followed by the app domain
	val apiHost: String
		get() = ("App\$DomainApi".takeIf { localPreferences.contains(it) }
			?.let { localPreferences.getString(it, "") }
			?: "api") + "." + domain

	/**
	 * Follows the same rule as apiHost: with domain "app-domain.example" and no stored key, the
	 * result is "bpapi.app-domain.example". A stored value replaces the default even when it is
	 * empty.
	 */
	val bpApiHost:String
		get() = ("App\$DomainApiBp".takeIf { localPreferences.contains(it) }
			?.let { localPreferences.getString(it, "") }
			?: "bpapi") + "." + domain

	/**
	 * Shared https base for coreUrl, toolsUrl and userUrl.
	 */
	val bpApiBaseUrl: String
		get() = "https://$bpApiHost"

	val coreUrl
		get() = "$bpApiBaseUrl/core"

	/**
	 * Each access looks the key up in the environment value map, and a missing entry yields an
	 * empty string rather than null.
	 */
	val coreEndpoint:String
		get() = EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.CORE].orEmpty()

	val nativeHomeUrl:String
		get() = EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.NATIVE_HOME].orEmpty()

	val nativeInboxUrl:String
		get() = EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.NATIVE_INBOX].orEmpty()

	val nativeChatUrl:String
		get() = EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.NATIVE_CHAT].orEmpty()

	val nativeChecklistUrl:String
		get() = EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.NATIVE_CHECKLIST].orEmpty()

	val nativeOnboardingUrl:String
		get() = EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.NATIVE_ONBOARDING].orEmpty()

	/**
	 * Picks the expanded or the plain vendors entry, and either one is empty when missing.
	 */
	fun nativeVendorsUrl(expanded: Boolean): String =
		if (expanded) {
			EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.NATIVE_VENDORS_EXPANDED].orEmpty()
		} else {
			EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.NATIVE_VENDORS].orEmpty()
		}

	val pusherUrl:String
		get() = EnvironmentConstants.environmentValues.asMap()[EnvironmentConstants.EnvironmentKey.PUSHER].orEmpty()

	// The realtime (pusher) server, on the API host: its path is pusherUrl
	val pusherHost
		get() = "wss://$apiHost"

	val toolsUrl
		get() = "$bpApiBaseUrl/tools"

	val userUrl
		get() = "$bpApiBaseUrl/user"

	/**
	 * Unlike userUrl, this sits on the API host rather than the bpapi host.
	 */
	val usersUrl
		get() = "https://$apiHost/app_users"

	val mobileHost
		get() = ("App\$DomainMobile".takeIf { localPreferences.contains(it) }
			?.let { localPreferences.getString(it, "") }
			?: "m") + "." + domain

	val mobileUrl
		get() = "https://$mobileHost"

	val webHost
		get() = ("App\$DomainWeb".takeIf { localPreferences.contains(it) }
			?.let { localPreferences.getString(it, "") }
			?: "www") + "." + domain

	val webBaseUrl
		get() = "https://$webHost"

	// The host that cookies are set for: the domain without a port
	fun getCookieDomain(): String = domain.substringBefore(':')

	/**
	 * The r parameter holds the result page on the same web host and is not URL-encoded.
	 */
	val loginUrl
		get() = "$webBaseUrl/users-login.php?r=$webBaseUrl/app-loginresult.php"

	val signupUrl
		get() = "$webBaseUrl/users-signup.php?r=$webBaseUrl/app-loginresult.php"

	/**
	 * This is a member extension, usable only with EnvironmentUrls in scope. A null host gives
	 * false, and the prefix test has no dot, so wwwtest.example also matches.
	 */
	fun Uri.hasWwwSubdomain(): Boolean {
		return host?.startsWith("www") == true
	}

	/**
	 * A null receiver gives false. For domain "app-domain.example:8443", the string
	 * "m.app-domain.example" matches, because the port is dropped first.
	 */
	fun String?.endsWithAppDomain(): Boolean {
		return this?.endsWith(getCookieDomain()) ?: false
	}
}
