/*
 * Builds its layout in code, stacked vertically: message, a hidden no-connection note, reply box
 * and send button. The caller sets the type and message and calls updateState before showing it,
 * since until then the reply box and button keep their default visibility.
 */
package net.wellavik.launcher.views.dialogs

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.wellavik.launcher.R
import net.wellavik.launcher.commons.legacycode.data.utils.UserSession
import net.wellavik.launcher.presentation.screens.main.inbox.InboxManager
import org.json.JSONObject

/**
 * A message from the web pages, with a reply box for a logged-in user. A reply goes to
 * [onSend]; its type and text go to [onJson] as {"type": ..., "message": ...}.
 */
class MessageDialog(
    context: Context,
    private val onSend: (String?) -> Unit,
    inboxManager: InboxManager,
    private val userSession: UserSession,
    private val onJson: (String) -> Unit,
) : Dialog(context) {

    /**
     * Goes into the JSON as it stands and stays empty until setType is called.
     */
    private var type: String = ""
    private val messageView = TextView(context)
    private val noConnectionView = TextView(context).apply {
        setText(R.string.message_dialog_no_connection)
        visibility = View.GONE
    }
    private val replyView = EditText(context)
    private val sendButton = Button(context).apply { setText(R.string.message_dialog_send) }

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(messageView)
            addView(noConnectionView)
            addView(replyView)
            addView(sendButton)
        })
        // On one tap, onSend gets the reply text (empty if nothing was typed), then onJson gets
        // the JSON, then the dialog closes. Example: type "chat" and reply "Hi" give
        // {"type":"chat","message":"Hi"}.
        sendButton.setOnClickListener {
            val reply = replyView.text.toString()
            onSend(reply)
            onJson(JSONObject().put("type", type).put("message", reply).toString())
            dismiss()
        }
    }

    fun setType(type: String) {
        this.type = type
    }

    fun setMessage(message: String?) {
        messageView.text = message
    }

    /** Only a logged-in user can reply, and only while [enabled]. */
    fun updateState(enabled: Boolean) {
        // The login state is read on each call, so updateState must run again after it changes. A
        // logged-out user sees neither box nor button, whatever enabled is.
        val canReply = userSession.isLogged()
        replyView.visibility = if (canReply) View.VISIBLE else View.GONE
        // The button copies the reply box's visibility, so this method shows or hides both
        // together.
        sendButton.visibility = replyView.visibility
        sendButton.isEnabled = enabled
    }

    fun setNoConnectionVisible(visible: Boolean) {
        noConnectionView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
