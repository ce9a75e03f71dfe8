package net.wellavik.launcher.helpers

import android.content.Context
import android.util.AttributeSet
import android.widget.ExpandableListView

/**
 * The more menu's list of sections and their entries.
 */
class AnimatedExpandableListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ExpandableListView(context, attrs)
