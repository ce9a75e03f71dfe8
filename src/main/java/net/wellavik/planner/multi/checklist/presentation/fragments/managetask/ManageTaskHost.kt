/*
 * Gives implementing hosts a default extension that sets a bottom sheet's accessibility text to an
 * edit-task or create-task form description.
 */
package net.wellavik.planner.multi.checklist.presentation.fragments.managetask

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import net.wellavik.planner.multi.checklist.R
import net.wellavik.planner.ui.extensions.setAccessibilityText

internal interface ManageTaskHost {

    fun BottomSheetDialogFragment.setupAccessibility(isEdit: Boolean) {
        // getString resolves through the fragment, so this needs the fragment attached to a
        // context.
        val hint = getString(if (isEdit) R.string.gp_accessibility_checklist_edit_task_form else R.string.gp_accessibility_checklist_create_task_form)
        setAccessibilityText(hint)
    }
}
