/*
 * Lays out a bottom-sheet header with a title between two optional action links, inflating its
 * layout into itself on the first access of viewBinding. Setting an action's text shows or hides
 * that link. Text and bold changes post a TitleWidthUpdater, which caps the title width from the
 * wider link once layout has run. Click callbacks are wrapped in listener objects and handed to
 * setSafeClick on each assignment. XML attributes are applied in init through the same property
 * setters, so they take the same path as assignments from code.
 */
package net.wellavik.planner.ui.views.bottomsheetheader

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import kotlin.math.max
import net.wellavik.libraries.android.extensions.visibleOrGone
import net.wellavik.planner.ui.R
import net.wellavik.planner.ui.databinding.BottomSheetHeaderBinding
import net.wellavik.planner.ui.extensions.setSafeClick

class BottomSheetHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Each assignment wraps the new value, possibly null, in a fresh StartActionClickListener; a
     * null value gives a listener that does nothing on click.
     */
    var onStartActionClick: (() -> Unit)? = null
        set(value) {
            field = value
            viewBinding.lnkBottomSheetStart.setSafeClick(StartActionClickListener(value))
        }

    var onEndActionClick: (() -> Unit)? = null
        set(value) {
            field = value
            viewBinding.lnkBottomSheetEnd.setSafeClick(EndActionClickListener(value))
        }

    /**
     * Lazy, so the header layout is inflated and attached to this view the first time any property
     * or setter touches it.
     */
    private val viewBinding: BottomSheetHeaderBinding by lazy {
        BottomSheetHeaderBinding.inflate(LayoutInflater.from(context), this, true)
    }

    var startActionBold: Boolean = true
        set(value) {
            field = value
            with(viewBinding.lnkBottomSheetStart) {
                // Keeps the link's current typeface and switches only its style; the weight
                // changes the link's width, hence the title update after it.
                setTypeface(typeface, Typeface.BOLD.takeIf { value } ?: Typeface.NORMAL)
            }
            updateTitleMaxWidth()
        }

    var endActionBold: Boolean = true
        set(value) {
            field = value
            with(viewBinding.lnkBottomSheetEnd) {
                setTypeface(typeface, Typeface.BOLD.takeIf { value } ?: Typeface.NORMAL)
            }
            updateTitleMaxWidth()
        }

    var title: String?
        get() = viewBinding.tvBottomSheetTitle.text?.toString()
        set(value) {
            viewBinding.tvBottomSheetTitle.text = value
        }

    var startActionText: String?
        get() = viewBinding.lnkBottomSheetStart.text?.toString()
        set(value) {
            viewBinding.lnkBottomSheetStart.text = value
            // Null or empty text passes false to visibleOrGone, and the title cap is then
            // recomputed from the new link width.
            viewBinding.lnkBottomSheetStart.visibleOrGone(!value.isNullOrEmpty())
            updateTitleMaxWidth()
        }

    var startActionEnabled: Boolean
        get() = viewBinding.lnkBottomSheetStart.isEnabled
        set(enabled) {
            viewBinding.lnkBottomSheetStart.isEnabled = enabled
        }

    var endActionText: String?
        get() = viewBinding.lnkBottomSheetEnd.text?.toString()
        set(value) {
            viewBinding.lnkBottomSheetEnd.text = value
            viewBinding.lnkBottomSheetEnd.visibleOrGone(!value.isNullOrEmpty())
            updateTitleMaxWidth()
        }

    var endActionEnabled: Boolean
        get() = viewBinding.lnkBottomSheetEnd.isEnabled
        set(enabled) {
            viewBinding.lnkBottomSheetEnd.isEnabled = enabled
        }

    fun updateTitleMaxWidth() {
        // Posted rather than run now so the links' widths are read after the pending layout pass;
        // several setters in a row each post their own updater.
        viewBinding.root.post(TitleWidthUpdater(viewBinding, this))
    }

    init {
        attrs?.let {
            with(
                context.obtainStyledAttributes(
                    it,
                    R.styleable.BottomSheetHeaderView,
                    defStyleAttr,
                    0
                )
            ) {
                title = getString(R.styleable.BottomSheetHeaderView_title)

                startActionText = getString(R.styleable.BottomSheetHeaderView_startActionText)

                // Defaults to true when the attribute is absent, matching the field default, but
                // going through the setter still applies the typeface and posts a width update.
                startActionBold =
                    getBoolean(R.styleable.BottomSheetHeaderView_startActionBold, true)

                startActionEnabled =
                    getBoolean(R.styleable.BottomSheetHeaderView_startActionEnabled, true)

                endActionText = getString(R.styleable.BottomSheetHeaderView_endActionText)

                endActionBold =
                    getBoolean(R.styleable.BottomSheetHeaderView_endActionBold, true)

                endActionEnabled =
                    getBoolean(R.styleable.BottomSheetHeaderView_endActionEnabled, true)

                recycle()
            }
        }
    }

    // Keeps the title centered by leaving room for the wider action on both sides
    private class TitleWidthUpdater(
        private val viewBinding: BottomSheetHeaderBinding,
        private val view: BottomSheetHeaderView
    ) : Runnable {
        override fun run() {
            // Example: a 360 px header with links 80 and 100 px wide gives maxActionWidth 100 and
            // a title cap of 360 - 200 = 160 px, leaving the same room on each side.
            val maxActionWidth =
                max(viewBinding.lnkBottomSheetStart.width, viewBinding.lnkBottomSheetEnd.width)
            viewBinding.tvBottomSheetTitle.maxWidth =
                view.width - (2 * maxActionWidth)
        }
    }

    private class StartActionClickListener(onClick: (() -> Unit)?) : (View) -> Unit {
        private val onClick: (() -> Unit)? = onClick
        override fun invoke(view: View) {
            // Runs the callback captured when the listener was built; later assignments of
            // onStartActionClick don't change it.
            onClick?.invoke()
        }
    }

    private class EndActionClickListener(onClick: (() -> Unit)?) : (View) -> Unit {
        private val onClick: (() -> Unit)? = onClick
        override fun invoke(view: View) {
            onClick?.invoke()
        }
    }
}
