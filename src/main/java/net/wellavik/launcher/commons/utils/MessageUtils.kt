package net.wellavik.launcher.commons.utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short messages shown to the user.
 */
object MessageUtils {

    /** Shows [message] as a toast; without a [context] nothing is shown. */
    fun showMessage(context: Context?, @StringRes message: Int) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }
}
