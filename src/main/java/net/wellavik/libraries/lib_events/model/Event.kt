package net.wellavik.libraries.lib_events.model

/**
 * A value posted once through LiveData: its content is handled by the first observer that asks,
 * and can still be read afterwards with [peekContent].
 */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /** Runs [block] with the content unless it has already been handled. */
    fun handleContent(block: (T) -> Unit) {
        if (!hasBeenHandled) {
            hasBeenHandled = true
            block(content)
        }
    }

    /** The same as [handleContent]. */
    fun consume(block: (T) -> Unit) = handleContent(block)

    fun peekContent(): T = content
}
