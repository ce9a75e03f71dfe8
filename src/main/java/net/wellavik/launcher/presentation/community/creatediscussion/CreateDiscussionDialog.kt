package net.wellavik.launcher.presentation.community.creatediscussion

import android.app.AlertDialog
import android.content.Context
import net.wellavik.launcher.presentation.community.creatediscussion.model.DiscussionTypeSelector.DiscussionType

/**
 * Lists the kinds of discussion to create under [title]. Picking one counts as creating it and
 * hands its page and screen name to [onTypeSelected]; [onClosed] runs whenever the dialog closes.
 */
class CreateDiscussionDialog(
    private val context: Context,
    private val title: String?,
    private val onTypeSelected: (CreateDiscussionDialog, String, String?) -> Unit,
    private val onClosed: (CreateDiscussionDialog) -> Unit,
) {
    private var types: List<DiscussionType> = emptyList()
    private var dialog: AlertDialog? = null
    private var discussionCreated = false

    fun setDiscussionTypes(types: List<DiscussionType>?) {
        this.types = types.orEmpty()
    }

    fun isDiscussionCreated(): Boolean = discussionCreated

    fun show() {
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(types.map { it.title.orEmpty() }.toTypedArray()) { _, which ->
                discussionCreated = true
                onTypeSelected(this, types[which].url, types[which].screenName)
            }
            .setOnDismissListener { onClosed(this) }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
