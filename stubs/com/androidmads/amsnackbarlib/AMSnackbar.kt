package com.androidmads.amsnackbarlib

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Stand-in for AMSnackbar (not on Maven Central): the builder calls the app makes, shown as a
 * material Snackbar with the colours given.
 */
class AMSnackbar private constructor(private val snackbar: Snackbar) {

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()

    class Builder {
        private var view: View? = null
        private var message: String? = null
        private var duration = Snackbar.LENGTH_SHORT
        private var backgroundColor: Int? = null
        private var messageTextColor: Int? = null
        private var actionTextColor: Int? = null

        fun make(view: View) = apply { this.view = view }

        fun message(message: String?) = apply { this.message = message }

        fun duration(duration: Int) = apply { this.duration = duration }

        fun backgroundColor(color: Int) = apply { backgroundColor = color }

        fun messageTextColor(color: Int) = apply { messageTextColor = color }

        fun actionTextColor(color: Int) = apply { actionTextColor = color }

        fun build(): AMSnackbar {
            val snackbar = Snackbar.make(view!!, message.orEmpty(), duration)
            backgroundColor?.let { snackbar.view.setBackgroundColor(it) }
            messageTextColor?.let { snackbar.setTextColor(it) }
            actionTextColor?.let { snackbar.setActionTextColor(it) }
            return AMSnackbar(snackbar)
        }
    }
}
