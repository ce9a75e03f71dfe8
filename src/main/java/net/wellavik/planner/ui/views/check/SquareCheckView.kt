/*
 * Shows a square checkbox icon whose state is set directly, with no tint or animation, and exposes
 * it to accessibility services as a checkbox. Spoken descriptions come from the same CheckView
 * attributes and fall back to guest-list select and deselect strings.
 */
package net.wellavik.planner.ui.views.check

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import net.wellavik.planner.ui.R

class SquareCheckView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var checked = false
    var checkedContentDescription: String? = null
    var uncheckedContentDescription: String? = null

    fun setChecked(checked: Boolean) {
        this.checked = checked
        // State and drawable change together here, so the icon always matches isChecked.
        setImageResource(if (checked) R.drawable.ic_square_checked else R.drawable.ic_square_unchecked)
    }

    fun isChecked() = checked

    override fun getAccessibilityClassName(): CharSequence = CheckBox::class.java.name

    init {
        // Sets the unchecked icon first; the descriptions read afterwards are used only when node
        // info is built, so this order doesn't affect them.
        setChecked(false)
        attrs?.let {
            // Reuses the CheckView styleable, but only its two content-description attributes are
            // read; its icon and tint attributes are ignored here.
            with(context.obtainStyledAttributes(attrs, R.styleable.CheckView, defStyleAttr, 0)) {
                checkedContentDescription = getString(R.styleable.CheckView_checkedContentDescription)
                uncheckedContentDescription = getString(R.styleable.CheckView_uncheckedContentDescription)
                recycle()
            }
        }

        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Node info is built from isChecked each time, so the announced state and click
                // action follow setChecked calls.
                info.isCheckable = true
                info.isChecked = isChecked()
                // The click action announces the state the view switches to
                val description = if (isChecked()) {
                    uncheckedContentDescription
                        ?: host.resources.getString(R.string.gp_acc_guestlist_deselect_guest)
                } else {
                    checkedContentDescription
                        ?: host.resources.getString(R.string.gp_acc_guestlist_select_guest)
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
}
