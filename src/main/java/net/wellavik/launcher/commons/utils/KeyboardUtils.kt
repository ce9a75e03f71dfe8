/*
 * Shows, hides and detects the soft keyboard through the InputMethodManager service. Show and hide
 * target the focused view, or the window's decor view when nothing has focus.
 */
package net.wellavik.launcher.commons.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    fun showKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The keyboard is taken to be open when it hides more than 15 % of the window's height from
     * [rootView].
     */
    fun isKeyboardVisible(rootView: View): Boolean {
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        val windowHeight = rootView.rootView.height
        // For example, a 2000 px window whose visible frame ends at 1400 px has 600 px hidden,
        // which is over the 300 px threshold, so this returns true. A zero height, as before
        // layout, gives false.
        return windowHeight > 0 && windowHeight - visibleFrame.bottom > windowHeight * 0.15
    }

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
