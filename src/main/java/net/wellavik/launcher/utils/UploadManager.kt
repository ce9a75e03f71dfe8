package net.wellavik.launcher.utils

/**
 * The main view model's upload dependency; it calls no member of it (uploads go through the web
 * view's file chooser, see ImageCaptureHelper).
 */
class UploadManager
