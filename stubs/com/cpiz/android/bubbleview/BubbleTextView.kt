package com.cpiz.android.bubbleview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Stand-in for cpiz BubbleView's BubbleTextView (not on Maven Central): a text view, shown in a
 * layout like the library's, without its bubble-shaped background.
 */
class BubbleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs)
