/*
 * Thin wrappers over View's accessibility calls: whether the view is reported, spoken
 * announcements and accessibility focus.
 */
package net.wellavik.libraries.android.extensions

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

fun View.enableAccessibility() {
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
}

/**
 * With hideDescendants the view's children are left out as well; without it only the view itself
 * is.
 */
fun View.disableAccessibility(hideDescendants: Boolean) {
    importantForAccessibility =
        if (hideDescendants) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        else View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/**
 * Drops the view's own setting, so Android decides again whether the view is read.
 */
fun View.removeFromAccessibility() {
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
}

fun View.playAccessibilityText(text: String) {
    announceForAccessibility(text)
}

fun View.requestFocusToAccessibility() {
    // Moves the screen reader's focus here; the call's success result is dropped.
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
}
