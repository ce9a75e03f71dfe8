package net.wellavik.launcher.utils

/**
 * The listener of a download the user waits for: the file opens once it is there.
 */
class DownloadingState : DownloadHelper.LocationHelper, FileOpener
