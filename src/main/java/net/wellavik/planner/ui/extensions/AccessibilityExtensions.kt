package net.wellavik.planner.ui.extensions

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * Gives the dialog's window the title, which accessibility services read when the window shows.
 */
fun DialogFragment.delegateAccessibilityTitle(title: String) {
    dialog?.setTitle(title)
}

/**
 * Describes the fragment's view to accessibility services with [text].
 */
fun Fragment.setAccessibilityText(text: String) {
    view?.contentDescription = text
}
