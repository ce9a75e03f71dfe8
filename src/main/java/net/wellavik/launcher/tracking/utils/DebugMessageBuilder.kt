/*
 * Formats diagnostic text from a class name, an internet flag and a description, the longer form
 * adding URL and error code; null arguments appear as the word null.
 */
package net.wellavik.launcher.tracking.utils

class DebugMessageBuilder {
  companion object

  fun buildErrorMessage(hasInternet: Boolean, className: String?, desc: String?): String =
    "Class: $className, has internet: $hasInternet, desc: $desc"

  fun buildErrorMessageWithUrl(
    hasInternet: Boolean,
    className: String?,
    url: String?,
    errorCode: Int,
    desc: String?
  ): String =
    "Class: $className, has internet: $hasInternet, URL: $url, errorCode: $errorCode, desc: $desc"
}
