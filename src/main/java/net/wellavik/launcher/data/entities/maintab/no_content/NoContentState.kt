package net.wellavik.launcher.data.entities.maintab.no_content

/**
 * What the selected tab shows: CONTENT while a link tab without content of its own is selected.
 */
enum class NoContentState {
    NONE,
    CONTENT,
}

typealias NoContent = NoContentState
