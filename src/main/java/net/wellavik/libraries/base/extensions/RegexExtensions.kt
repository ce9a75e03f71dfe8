package net.wellavik.libraries.base.extensions

/**
 * Whether the whole string matches [pattern].
 */
fun String.matchesRegex(pattern: String): Boolean = Regex(pattern).matches(this)
