package net.wellavik.planner.lib.legacy

import androidx.fragment.app.Fragment
import net.wellavik.launcher.presentation.screens.main.logindialog.LoginDialogManager
import net.wellavik.launcher.presentation.screens.webview.javascriptinterfacemanager.JsInterfaceManager

/**
 * What the pages of the web screens ask of the main screen through their JavaScript bridge
 * ([JsInterfaceManager]).
 */
interface LegacyBridge {
    /** Opens the guest list screen (each read opens a new one). */
    val guestListFragment: Fragment

    fun openGuestList(): Fragment

    fun showMessage(message: String?)

    fun showCreateDiscussionDialog(json: String?)

    fun showContactImporterDialog()

    fun selectTab(position: Int)

    fun onMainTabSelectedIndex(index: Int)

    fun reloadMenu()

    fun dismissDialog()

    fun notifyView()

    fun setAppVersion(appVersion: String)

    fun onLinksLayerShowed(action: String)

    fun isLegacyUser(): Boolean

    fun openWebView(id: String, value: Boolean)

    fun finishActivity()

    /** The login dialog the pages' login calls open. */
    fun getLoginDialog(): LoginDialogManager

    /** Shows a notification of [type] with [data] on the screen of tab [position]. */
    fun showNotification(type: String?, data: String?, position: Int)

    /** The page's LINKING actions, answered through [jsInterfaceManager]. */
    fun loadWebPage(action: String?, body: String?, headers: String?, isSameView: Boolean, jsInterfaceManager: JsInterfaceManager?)

    /** The page's JAVASCRIPT and floating button actions, answered through [jsInterfaceManager]. */
    fun loadJavascriptPage(operation: String?, text: String?, selfTab: String?, shouldReload: Boolean, jsInterfaceManager: JsInterfaceManager?)

    /** Tells the page, through [jsInterface], whether the floating button shows. */
    fun postJsResult(visible: Boolean, delayMillis: Long, jsInterface: JsInterfaceManager?)
}
