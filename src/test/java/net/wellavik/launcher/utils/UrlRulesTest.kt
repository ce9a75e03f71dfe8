/*
 * Exercises UrlNormalizer, UrlClassifier and DeepLinkManager with links built from
 * EnvironmentUrls.domain. The expectations therefore follow whatever domain the build is
 * configured with.
 */
package net.wellavik.launcher.utils

import java.net.MalformedURLException
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules openLink and the intent handling branch on: a link normalised into a URL, then told
 * apart as the app's own page, another site, the store or another app's link.
 */
@RunWith(RobolectricTestRunner::class)
class UrlRulesTest {

    private val domain = EnvironmentUrls.domain

    @Test
    fun linksAreNormalisedToUrls() {
        assertEquals("https://www.$domain/home/", UrlNormalizer.toUrl("www.$domain/home/").toString())
        // The leading space is trimmed, and the app's own scheme becomes https while the path and
        // query stay as they are.
        assertEquals("https://www.$domain/x?a=1", UrlNormalizer.toUrl(" ${EnvironmentUrls.appName}://www.$domain/x?a=1").toString())
        // A path starting with a slash is resolved against webBaseUrl.
        assertEquals("${EnvironmentUrls.webBaseUrl}/tools/Vendors", UrlNormalizer.toUrl("/tools/Vendors").toString())
        assertThrows(MalformedURLException::class.java) { UrlNormalizer.toUrl(null) }
        // A foreign custom scheme cannot become a URL and throws, as null does.
        assertThrows(MalformedURLException::class.java) { UrlNormalizer.toUrl("wedshoots://album/1") }
    }

    @Test
    fun onlyTheAppsOwnPagesAreHandledInApp() {
        val deepLinks = DeepLinkManager()
        assertTrue(deepLinks.canHandle("https://m.$domain/forum/topic"))
        // A relative path also counts as one of the app's own pages.
        assertTrue(UrlClassifier.isSupported("/tools/Vendors"))
        assertFalse(deepLinks.canHandle("https://external.example.org/page"))
        // A store link is https but on another host, so it is not handled in the app.
        assertFalse(deepLinks.canHandle("https://play.google.com/store/apps/details?id=x"))
        assertFalse(deepLinks.canHandle("wedshoots://album/1"))
        assertFalse(deepLinks.canHandle(null))
    }

    @Test
    fun aPageMatchesWhateverItsQueryOrTrailingSlash() {
        // Query, fragment and trailing slash are ignored when two pages are compared.
        assertTrue(UrlClassifier.matches("https://www.$domain/inbox/?id=1#top", "https://www.$domain/inbox"))
        assertFalse(UrlClassifier.matches("https://www.$domain/inbox", "https://www.$domain/inbox/2"))
        // The host counts, so the www and m subdomains are different pages.
        assertFalse(UrlClassifier.matches("https://www.$domain/inbox", "https://m.$domain/inbox"))
    }

    @Test
    fun resolveSendsWebLinksOutAndLocalPagesToTheFileOpener() {
        val external = mutableListOf<String>()
        val files = mutableListOf<String>()
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).get()
        // Each link reaches at most one callback. The web link goes to the first and the content
        // link to the second, while the mailto link and null reach neither.
        for (link in listOf("https://external.example.org/a", "content://downloads/page.html", "mailto:a@b.c", null)) {
            UrlNormalizer.resolve(activity, link, { external.add(it) }, { files.add(it.toString()) })
        }
        assertEquals(listOf("https://external.example.org/a"), external)
        assertEquals(listOf("content://downloads/page.html"), files)
    }
}
