/*
 * Shows a dialog of three link cards built from a LinksLayerConfig, and reports when it is shown,
 * closed or a link is tapped through callbacks supplied by the caller. newInstance builds the
 * layer model and stores the callbacks. onViewCreated binds the title, subtitle and list, then
 * fires onShowDialog. onDismiss fires onCloseDialog unless a link tap has cleared trackDismiss.
 * Each event is first turned into a script string by buildTrackingScript, and binding is only
 * valid between onCreateView and onDestroyView.
 */
package net.wellavik.planner.ui.fragments.linkslayer

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.wellavik.libraries.android.extensions.ViewUtils
import net.wellavik.planner.ui.R
import net.wellavik.planner.ui.databinding.FragmentLinksLayerBinding
import net.wellavik.planner.ui.extensions.setOnSafeClickListener
import net.wellavik.planner.ui.fragments.linkslayer.adapter.LinkCardAdapter
import net.wellavik.planner.ui.fragments.linkslayer.model.LinkItem
import net.wellavik.planner.ui.fragments.linkslayer.model.LinksLayer
import net.wellavik.planner.ui.fragments.linkslayer.model.LinksLayerConfig

class LinksLayerFragment : DialogFragment() {

    /**
     * Set only by newInstance; if it is null, the title stays empty, the subtitle and list are
     * hidden and no callbacks fire.
     */
    private var layer: LinksLayer? = null
    private var binding: FragmentLinksLayerBinding? = null
    private var isDismissable = false

    // Cleared when a link is clicked, so the close event is not sent on that dismiss
    private var trackDismiss = true

    lateinit var onShowDialog: (url: String?, event: String?) -> Unit
    lateinit var onCloseDialog: (event: String?) -> Unit
    lateinit var onItemClick: (url: String, event: String?) -> Unit

    companion object {
        /**
         * Stores the options and callbacks directly in fields rather than in the fragment
         * arguments.
         */
        fun newInstance(
            isDismissable: Boolean,
            config: LinksLayerConfig,
            onShowDialog: (url: String?, event: String?) -> Unit,
            onCloseDialog: (event: String?) -> Unit,
            onItemClick: (url: String, event: String?) -> Unit
        ): LinksLayerFragment {
            val result = LinksLayerFragment()

            result.isDismissable = isDismissable
            // buildLayer is an instance method, so it runs on the new fragment before the fragment
            // is attached to anything.
            result.layer = result.buildLayer(config)

            // These are lateinit, so they must be set before onViewCreated or onDismiss run, or
            // those calls throw. newInstance() sets them.
            result.onShowDialog = onShowDialog
            result.onCloseDialog = onCloseDialog
            result.onItemClick = onItemClick

            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate so the theme is applied before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.LinksLayerTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLinksLayerBinding.inflate(inflater, container, false)
        // binding was assigned on the line above, so the !! does not throw here.
        return binding?.root!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.bindViews()
        // buildLayer always sets showEvent with non-empty fixed strings, so this fires every time
        // the view is created, including when it is created again.
        layer?.showEvent?.let { onShowDialog(layer?.url, buildTrackingScript(it)) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Runs for the close button, link taps and any other dismissal alike; trackDismiss is what
        // tells a link tap apart from the others.
        val closeEvent = layer?.closeEvent
        if (closeEvent != null && trackDismiss) {
            onCloseDialog(buildTrackingScript(closeEvent))
        }
    }

    /**
     * Takes url, title, subtitle and the three links' titles, subtitles and urls from config in
     * order. The show event, the close event and each link's click event and icon are fixed here.
     */
    private fun buildLayer(config: LinksLayerConfig): LinksLayer = with(config) {
        LinksLayer(
            url,
            title,
            subtitle,
            LinksLayer.TrackingEvent(
                "PlanningToolsAuthed",
                "a-show",
                "d-mobile_app+s-user_onboarding+o-step1+native"
            ),
            LinksLayer.TrackingEvent(
                "PlanningToolsAuthed",
                "a-click",
                "d-mobile_app+s-user_onboarding+o-step1+i-close+native"
            ),
            listOf(
                LinksLayer.LayerLink(
                    link1Title,
                    link1Subtitle,
                    link1Url,
                    R.drawable.ic_vendors,
                    LinksLayer.TrackingEvent(
                        "PlanningToolsAuthed",
                        "a-click",
                        "d-mobile_app+s-user_onboarding+o-step1+dt-vendors+native"
                    )
                ),
                LinksLayer.LayerLink(
                    link2Title,
                    link2Subtitle,
                    link2Url,
                    R.drawable.ic_wws,
                    LinksLayer.TrackingEvent(
                        "PlanningToolsAuthed",
                        "a-click",
                        "d-mobile_app+s-user_onboarding+o-step1+dt-wws+native"
                    )
                ),
                LinksLayer.LayerLink(
                    link3Title,
                    link3Subtitle,
                    link3Url,
                    R.drawable.ic_home_tools,
                    LinksLayer.TrackingEvent(
                        "PlanningToolsAuthed",
                        "a-click",
                        "d-mobile_app+s-user_onboarding+o-step1+dt-home_tools+native"
                    )
                )
            )
        )
    }

    /**
     * Binds the close button, title, subtitle and list; all four read from layer.
     */
    private fun FragmentLinksLayerBinding.bindViews() {
        closeLayer.bindCloseButton()
        layerTitle.text = layer?.title
        layerSubtitle.bindSubtitle()
        linksList.bindLinksList()
    }

    private fun ImageView.bindCloseButton() {
        setOnSafeClickListener { dismiss() }
    }

    /**
     * The subtitle view is shown only for a non-empty subtitle; null or "" hides it.
     */
    private fun TextView.bindSubtitle() {
        val subtitle = layer?.subtitle

        if (subtitle.isNullOrEmpty().not()) {
            ViewUtils.show(this)
            text = subtitle
        } else {
            ViewUtils.hide(this)
        }
    }

    private fun RecyclerView.bindLinksList() {
        val links = layer?.links
        // A null or empty list hides the RecyclerView and sets no adapter.
        if (links.isNullOrEmpty()) {
            ViewUtils.hide(this)
            return
        }

        ViewUtils.show(this)
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = LinkCardAdapter(
            links.map { with(it) { LinkItem(title, subtitle, url, icon, event) } }) { url, event ->
            trackDismiss = false
            dismiss()
            // A null event, or one with any empty part, is passed on as "" rather than null.
            onItemClick(url, event?.let { buildTrackingScript(it) } ?: "")
        }
    }

    // Returns null unless category, action and label are all set
    private fun buildTrackingScript(event: LinksLayer.TrackingEvent): String? {
        return with(event) {
            // The inner return exits the function directly. For example, category
            // "PlanningToolsAuthed", action "a-show" and a label L give
            // "ga_trackEventAll('PlanningToolsAuthed', 'a-show', 'L', 0, 1);".
            return if (category.isNullOrEmpty() || action.isNullOrEmpty() || label.isNullOrEmpty()) null
            else "ga_trackEventAll('$category', '$action', '$label', 0, 1);"
        }
    }
}
