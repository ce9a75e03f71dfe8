/*
 * Checks that DeepLinkTrackerImpl calls its provider once for a matching deep link id when a
 * campaign is set, stops tracking after reset, and escapes the values of the traffic script it
 * builds. JUnit makes a new instance for each test, so each test has its own tracked counter.
 */
package net.wellavik.launcher.tracking.deeplinktracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeepLinkTrackerImplTest {

    private var tracked = 0
    private val provider = object : DeepLinkProvider {
        override fun onDeepLinkTracked() {
            tracked++
        }
    }

    @Test
    fun aDeepLinkIsTrackedOnceUntilReset() {
        val tracker = DeepLinkTrackerImpl().apply { campaign = "summer"; deepLinkId = 2 }

        // Id 1 does not match the configured 2, so nothing is tracked; the two tracks of 2 then
        // count once.
        tracker.track(provider, 1)
        assertEquals(0, tracked)
        tracker.track(provider, 2)
        tracker.track(provider, 2)
        assertEquals(1, tracked)
        assertTrue(tracker.isMatching(2))

        // reset returns the tracker to IDLE and forgets the match, so the same id tracks nothing
        // more.
        tracker.reset()
        assertEquals(DeepLinkState.IDLE, tracker.state)
        assertFalse(tracker.isMatching(2))
        tracker.track(provider, 2)
        assertEquals(1, tracked)
    }

    @Test
    fun noCampaignIsNeverTracked() {
        // Without a campaign, even a matching id is not tracked.
        val tracker = DeepLinkTrackerImpl().apply { deepLinkId = 0 }
        tracker.track(provider, 0)
        assertEquals(0, tracked)
        assertFalse(tracker.isMatching(0))
    }

    @Test
    fun theTrafficScriptEscapesItsValues() {
        val tracker = DeepLinkTrackerImpl().apply { campaign = "it's \"x\"\n<b>" }
        assertEquals(
            "appTrackPTrafico('a\\\\b', 'it\\'s \\\"x\\\"\\n\\u003cb\\u003e');",
            tracker.getTrackPTraficoScript("a\\b")
        )
    }
}
