package net.wellavik.launcher.tracking.deeplinktracker

enum class DeepLinkState {
    IDLE,
    TRACKING
}
