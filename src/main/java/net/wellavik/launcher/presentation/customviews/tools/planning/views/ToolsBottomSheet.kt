package net.wellavik.launcher.presentation.customviews.tools.planning.views

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.core.navigation.NavigationPaths
import net.wellavik.launcher.presentation.customviews.tools.planning.ToolsDialogConfig

/**
 * The planning tools sheet: the tools page of the app's web host (which knows its user, so the
 * [ToolsDialogConfig] changes nothing on it). A link tapped on the page closes the sheet and goes
 * to onItemClick as both its logged and not-logged link, with the wedshoots item for an app link
 * of wedshoots and 0 for the others. Closing reports whether the user backed out.
 */
class ToolsBottomSheet : BottomSheetDialogFragment() {

    private var onItemClick: ((Int, String, String) -> Unit)? = null
    private var onDismiss: ((Boolean) -> Unit)? = null
    private var isBackTapped = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply {
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    val itemId = if (request.url.scheme == "wedshoots") R.string.tools_dialog_item_wedshoots else 0
                    onItemClick?.invoke(itemId, url, url)
                    dismiss()
                    return true
                }
            }
            loadUrl(NavigationPaths.pageUrl(NavigationPaths.TOOLS))
        }

    override fun onCancel(dialog: DialogInterface) {
        isBackTapped = true
        super.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke(isBackTapped)
    }

    companion object {
        fun fragmentTag(): String = "ToolsBottomSheet"

        /** The page has its own concierge entry, so [onConcierge] is not called. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            config: ToolsDialogConfig,
            onItemClick: (Int, String, String) -> Unit,
            onConcierge: (String?, String?) -> Unit,
            onDismiss: (Boolean) -> Unit,
        ): ToolsBottomSheet = ToolsBottomSheet().apply {
            this.onItemClick = onItemClick
            this.onDismiss = onDismiss
        }
    }
}
