package net.wellavik.launcher.tracking.deeplinktracker

interface DeepLinkTracker {
    var url: String?
    var campaign: String?
    var deepLinkId: Int?

    fun track(deepLinkProvider: DeepLinkProvider, offsetId: Int)
    fun reset()
    fun isMatching(offsetId: Int): Boolean
    fun getTrackPTraficoScript(reduced: String): String
}
