/*
 * Holds the campaign, URL and id of a pending deep link and notifies a provider when an offer id
 * matches it. track moves the state from IDLE to TRACKING, so later matching calls are ignored
 * until reset clears every field and returns to IDLE. The script builder embeds the campaign in a
 * JavaScript call after escaping it.
 */
package net.wellavik.launcher.tracking.deeplinktracker

class DeepLinkTrackerImpl: DeepLinkTracker {
    override var url: String? = null

    override var campaign: String? = null

    override var deepLinkId: Int? = null

    var state: DeepLinkState = DeepLinkState.IDLE

    override fun track(deepLinkProvider: DeepLinkProvider, offsetId: Int) {
        if (canTrack(offsetId)) {
            state = DeepLinkState.TRACKING
            deepLinkProvider.onDeepLinkTracked()
        }
    }


    override fun reset() {
        url = null
        campaign = null
        deepLinkId = null
        state = DeepLinkState.IDLE
    }

    override fun isMatching(offsetId: Int): Boolean {
        val isInitialized = deepLinkId != null
        // Unlike canTrack, this ignores state, so it stays true after tracking has started.
        // Int.equals against a null deepLinkId is false.
        return (isInitialized && !campaign.isNullOrEmpty() && offsetId.equals(deepLinkId))
    }

    override fun getTrackPTraficoScript(reduced: String): String {
        return "appTrackPTrafico('${escapeJsString(reduced)}', '${escapeJsString(campaign)}');"
    }

    private fun escapeJsString(value: String?): String {
        val builder = StringBuilder()
        for (c in value.toString()) {
            when (c) {
                '\\', '\'', '"' -> builder.append('\\').append(c)
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '<' -> builder.append("\\u003c")
                '>' -> builder.append("\\u003e")
                '\u2028' -> builder.append("\\u2028")
                '\u2029' -> builder.append("\\u2029")
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    fun canTrack(offsetId: Int): Boolean {
        return (!campaign.isNullOrEmpty() && offsetId.equals(deepLinkId) && state == DeepLinkState.IDLE)
    }
}
