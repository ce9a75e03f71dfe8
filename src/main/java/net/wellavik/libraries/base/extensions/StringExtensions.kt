package net.wellavik.libraries.base.extensions

import android.util.Patterns

/**
 * Whether the whole text is an e-mail address.
 */
fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
