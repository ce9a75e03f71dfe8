package net.wellavik.launcher.tracking.model

class TrackShowTracking(
    val dataTrackC: String?,
    val dataTrackA: String?,
    val dataTrackL: String?,
    val dataTrackNi: Int,
    val dataTrackV: Int
)
