package net.wellavik.launcher.utils

/**
 * A download that waits for the storage permission (request code 5 of the main screen).
 */
data class PendingFileDownload(val url: String)

/**
 * An image that waits for the storage permission before it is saved.
 */
data class PendingImageSave(val url: String)
