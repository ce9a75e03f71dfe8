package net.wellavik.launcher.commons.data.utils

/** The app's native sections, each served by its own API path. */
enum class NativeSection {
    NATIVE_ONBOARDING,
    NATIVE_VENDORS,
    NATIVE_CHAT,
    NATIVE_HOME,
}
