/*
 * Context shortcuts that forward to ContextUtils, ContextCompat and isNetworkAvailable, so callers
 * need no helper object.
 */
package net.wellavik.libraries.android.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.openInBrowser(url: String) = ContextUtils.openInBrowser(this, url)

fun Context.hasNetworkConnection(): Boolean = isNetworkAvailable()

fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextUtils.getColor(this, colorRes)

fun Context.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable? = ContextCompat.getDrawable(this, drawableRes)

/**
 * Alias of getDrawableCompat; both give a nullable drawable.
 */
fun Context.drawable(@DrawableRes drawableRes: Int): Drawable? = getDrawableCompat(drawableRes)
