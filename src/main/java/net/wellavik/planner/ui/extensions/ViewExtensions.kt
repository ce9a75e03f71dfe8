package net.wellavik.planner.ui.extensions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.content.res.Resources
import android.os.SystemClock
import android.view.View

private const val SAFE_CLICK_INTERVAL_MS = 1000L

/**
 * Starts fading the view to [alpha]; listeners added to the returned animator still get its end.
 */
fun View.animateAlphaOut(alpha: Float): Animator =
    ObjectAnimator.ofFloat(this, View.ALPHA, alpha).apply { start() }

/**
 * Starts bringing the view back to full alpha over [duration] with the given [interpolator].
 */
fun View.animateAlphaBounce(duration: Long, interpolator: TimeInterpolator): Animator =
    ObjectAnimator.ofFloat(this, View.ALPHA, 1F).apply {
        this.duration = duration
        this.interpolator = interpolator
        start()
    }

/**
 * Click listener that ignores a click coming within [SAFE_CLICK_INTERVAL_MS] of the last one it
 * passed on, so a double tap runs the action once.
 */
fun View.setOnSafeClickListener(onSafeClick: (View) -> Unit) {
    var lastClick: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClick.let { it == null || now - it >= SAFE_CLICK_INTERVAL_MS }) {
            lastClick = now
            onSafeClick(view)
        }
    }
}

fun View.setSafeClick(onSafeClick: (View) -> Unit) = setOnSafeClickListener(onSafeClick)

fun View.safePerformClick(onSafeClick: (View) -> Unit) = setOnSafeClickListener(onSafeClick)

fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

fun View.setOnClick(onClick: (View) -> Unit) = setOnSafeClickListener(onClick)
