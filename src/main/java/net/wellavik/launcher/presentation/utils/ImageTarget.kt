package net.wellavik.launcher.presentation.utils

/**
 * What a picked image is for (request codes 770, 771 and 772 of the main screen).
 */
enum class ImageTarget {
    COVER,
    USER_AVATAR,
    PARTNER_AVATAR,
}
