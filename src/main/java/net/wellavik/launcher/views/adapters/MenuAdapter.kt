/*
 * Backs an expandable list view. Each section of the menu is a group and its items are its
 * children, looked up by position in the menu's lists on every call. Every row is a plain text
 * view, reused when the list hands one back.
 */
package net.wellavik.launcher.views.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import java.net.URL
import net.wellavik.launcher.commons.legacycode.api.models.UserMenu

/**
 * The sections of the user menu and their entries. The entry of the page shown is in bold, and
 * the messages entry carries the unread message count.
 */
class MenuAdapter(private val context: Context, private val userMenu: UserMenu) : BaseExpandableListAdapter() {

    /**
     * Null means no entry is bold. Setting it notifies nothing, so the list must redraw before the
     * bold moves.
     */
    private var selectedUrl: URL? = null

    fun setSelectedUrl(url: URL?) {
        selectedUrl = url
    }

    override fun getGroupCount(): Int = userMenu.sections.size

    override fun getChildrenCount(groupPosition: Int): Int = userMenu.sections[groupPosition].items.size

    override fun getGroup(groupPosition: Int): UserMenu.Section = userMenu.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): UserMenu.Item =
        userMenu.sections[groupPosition].items[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View =
        (convertView as? TextView ?: TextView(context)).apply {
            text = getGroup(groupPosition).title
            setTypeface(null, Typeface.BOLD)
        }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?,
    ): View {
        val item = getChild(groupPosition, childPosition)
        return (convertView as? TextView ?: TextView(context)).apply {
            // Example: a messages entry titled Inbox with 3 unread reads "Inbox (3)"; with 0
            // unread it reads "Inbox".
            text = if (item.type == "messages" && userMenu.numMessages > 0) {
                "${item.title} (${userMenu.numMessages})"
            } else {
                item.title
            }
            val selected = item.url != null && item.url == selectedUrl?.toString()
            setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
