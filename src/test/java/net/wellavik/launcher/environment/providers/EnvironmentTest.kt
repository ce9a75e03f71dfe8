/*
 * Checks the hosts and URLs that EnvironmentUrls builds. With no stored settings each falls back
 * to a default under app-domain.example, and each "App$..." string preference replaces just its
 * own part. store writes the given pairs and commits them synchronously before EnvironmentUrls is
 * read.
 */
package net.wellavik.launcher.environment.providers

import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import net.wellavik.launcher.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnvironmentTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication

    private fun store(vararg settings: Pair<String, String>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
        settings.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    @Test
    fun hostsAndUrlsUseTheDefaultsWithoutSettings() {
        with(EnvironmentUrls) {
            assertEquals("wellavik", appName)
            assertEquals("api.app-domain.example", apiHost)
            // The core and tools URLs share the bpapi host and differ only in their path.
            assertEquals("https://bpapi.app-domain.example/core", coreUrl)
            assertEquals("https://bpapi.app-domain.example/tools", toolsUrl)
            assertEquals("https://api.app-domain.example/app_users", usersUrl)
            assertEquals("https://m.app-domain.example", mobileUrl)
            // The login URL carries the login result page of the same web host as its r parameter.
            assertEquals(
                "https://www.app-domain.example/users-login.php?r=https://www.app-domain.example/app-loginresult.php",
                loginUrl
            )
            assertEquals("wss://api.app-domain.example", pusherHost)
            assertEquals("vendors", nativeVendorsUrl(false))
            // Passing true appends "-expanded" to the vendors path.
            assertEquals("vendors-expanded", nativeVendorsUrl(true))
            assertFalse(isCustomWebSubdomain)
            assertTrue("shop.app-domain.example".endsWithAppDomain())
        }
    }

    @Test
    fun eachSettingOverridesItsHost() {
        // The domain value may carry a port; each prefix replaces the first label of its host, so
        // "api-qa" gives "api-qa.app-local.test:8443".
        store(
            "App\$Domain" to "app-local.test:8443",
            "App\$DomainApi" to "api-qa",
            "App\$DomainApiBp" to "bpapi-qa",
            "App\$DomainMobile" to "m-qa",
            "App\$DomainWeb" to "qa",
        )
        with(EnvironmentUrls) {
            assertEquals("api-qa.app-local.test:8443", apiHost)
            assertEquals("https://bpapi-qa.app-local.test:8443/user", userUrl)
            assertEquals("m-qa.app-local.test:8443", mobileHost)
            assertEquals("https://qa.app-local.test:8443", webBaseUrl)
            // Sign-up is built like login, with both the page and its r target on the custom web
            // host.
            assertEquals("https://qa.app-local.test:8443/users-signup.php?r=https://qa.app-local.test:8443/app-loginresult.php", signupUrl)
            assertTrue(isCustomWebSubdomain)
            // Once the domain setting is changed, hosts under the default domain no longer match.
            assertFalse("shop.app-domain.example".endsWithAppDomain())
        }
    }
}
