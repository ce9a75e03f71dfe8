package net.wellavik.launcher.presentation.screens.main.logindialog

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import net.wellavik.launcher.presentation.customviews.login.LoginDialog as LoginPageDialog

/**
 * Asks the user to log in over [activity]: each [show] opens a new login dialog with the given
 * listeners, and the manager keeps it until the next one.
 */
class LoginDialogManager(private val activity: AppCompatActivity) {

    private var dialog: LoginPageDialog? = null

    /**
     * [onUserHasLogged] runs when the login page reports the session, [onClose] when the user
     * closes the dialog from its toolbar, [onCancel] whenever the dialog is cancelled. A dialog
     * that is not [cancelable] is only closed from its toolbar or by [dismiss].
     */
    fun show(
        onUserHasLogged: () -> Unit,
        onClose: (() -> Unit)?,
        onCancel: DialogInterface.OnCancelListener?,
        cancelable: Boolean,
    ) {
        dialog?.dismiss()
        dialog = LoginPageDialog(activity, onUserHasLogged, onClose, true, null).apply {
            setOnCancelListener(onCancel)
            setCancelable(cancelable)
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun isShowing(): Boolean = dialog?.isShowing == true
}
