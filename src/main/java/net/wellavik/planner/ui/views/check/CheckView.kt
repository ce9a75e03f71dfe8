/*
 * Shows a checked or unchecked icon with optional tints, and can animate between them by fading
 * out, swapping the drawable and bouncing back in. updateChecked stores the new state at once and
 * either redraws directly or goes through fadeOutThen and checkWithBounce, with the optional onEnd
 * callback fired when the bounce ends. Icons, tints and spoken descriptions come from XML
 * attributes read in init. The accessibility delegate reports the view as a checkable checkbox
 * whose click action names the state it would switch to.
 */
package net.wellavik.planner.ui.views.check

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.getColorOrThrow
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import net.wellavik.planner.ui.R
import net.wellavik.planner.ui.extensions.animateAlphaBounce
import net.wellavik.planner.ui.extensions.animateAlphaOut

class CheckView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {


    private var checked = false
    private var checkedResource: Int = R.drawable.ic_check_checked
    private var uncheckedResource: Int = R.drawable.ic_check_unchecked
    private var checkedColor: Int? = null
    private var uncheckedColor: Int? = null

    var checkedContentDescription: String? = null
    var uncheckedContentDescription: String? = null

    private fun setImageResource(checked: Boolean) {
        // Tint choice: checkedColor only when checked and set, otherwise uncheckedColor when set,
        // even on the checked icon, otherwise the filter is cleared. Example: checked with only
        // uncheckedTint defined gives the checked icon the unchecked tint.
        setImageResource(if (checked) checkedResource else uncheckedResource)
        (if (checked) checkedColor else null)
            ?.let { setColorFilter(it) }
            ?: uncheckedColor
                ?.let { setColorFilter(it) }
                ?: setColorFilter(null)
    }

    fun fadeOutThen(checked: Boolean, onEnd: (() -> Unit)?) {
        // The drawable swap waits for the fade-out to end, so the old icon fades before the new
        // one appears.
        animateAlphaOut(0F).addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                checkWithBounce(checked, onEnd)
            }
        })
    }

    fun checkWithBounce(checked: Boolean, onEnd: (() -> Unit)?) {
        setImageResource(checked)
        // The drawable is already swapped, so the bounce reveals the new icon; onEnd fires through
        // AnimationEndListener after the 400 ms run.
        animateAlphaBounce(duration = 400L, interpolator = BounceInterpolator())
            .addListener(AnimationEndListener(onEnd))
    }

    fun isChecked() = checked

    /** Shows [checked] at once, with no animation. */
    fun setChecked(checked: Boolean) = updateChecked(checked, false)

    fun updateChecked(checked: Boolean, animate: Boolean = true, onEnd: (() -> Unit)? = null) {
        // Animation runs only when the state actually changes; an unchanged state or animate =
        // false redraws at once, and onEnd is not called on that path.
        if (animate && this.checked != checked) {
            fadeOutThen(checked, onEnd)
        } else {
            setImageResource(checked)
        }
        // Stored before any animation finishes, so isChecked and the accessibility info already
        // report the new state during the fade.
        this.checked = checked
    }

    override fun getAccessibilityClassName(): CharSequence = CheckBox::class.java.name

    init {
        attrs?.let {
            with(context.obtainStyledAttributes(attrs, R.styleable.CheckView, defStyleAttr, 0)) {
                checkedResource = getResourceId(R.styleable.CheckView_checkedIcon, R.drawable.ic_check_checked)
                uncheckedResource = getResourceId(R.styleable.CheckView_uncheckedIcon, R.drawable.ic_check_unchecked)
                try {
                    checkedColor = getColorOrThrow(R.styleable.CheckView_checkedTint)
                } catch (e: IllegalArgumentException) {
                    //throws error if no attribute defined in XML
                }

                try {
                    // A missing uncheckedTint likewise leaves uncheckedColor null, which
                    // setImageResource treats as no unchecked tint.
                    uncheckedColor = getColorOrThrow(R.styleable.CheckView_uncheckedTint)
                } catch (e: IllegalArgumentException) {
                }

                checkedContentDescription = getString(R.styleable.CheckView_checkedContentDescription)
                uncheckedContentDescription = getString(R.styleable.CheckView_uncheckedContentDescription)
                recycle()
            }
        }
        // Runs after the attributes are read so the first drawable and tint use any custom icons
        // and colors.
        updateChecked(false, false)

        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // With getAccessibilityClassName, this lets services announce the view as a
                // checkbox along with its current state.
                info.isCheckable = true
                info.isChecked = isChecked()
                // The click action announces the state the view switches to
                val description = if (isChecked()) {
                    uncheckedContentDescription
                        ?: host.resources.getString(R.string.gp_acc_checkbox_unchecked)
                } else {
                    checkedContentDescription
                        ?: host.resources.getString(R.string.gp_acc_checkbox_checked)
                }
                info.addAction(
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                        AccessibilityNodeInfoCompat.ACTION_CLICK,
                        description
                    )
                )
            }
        })
    }

    private class AnimationEndListener(private val onEnd: (() -> Unit)?) : AnimatorListenerAdapter() {
        /**
         * Animator also calls onAnimationEnd after a cancel, so onEnd runs even when the bounce is
         * cut short.
         */
        override fun onAnimationEnd(animation: Animator) {
            onEnd?.invoke()
        }
    }
}
