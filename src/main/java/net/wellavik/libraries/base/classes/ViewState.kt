/*
 * What a screen shows: a loaded value of any type, or an error.
 */
package net.wellavik.libraries.base.classes

sealed class ViewState {
    data class Content(val value: Any) : ViewState()

    data class Error(val error: ErrorResponse) : ViewState()
}
