package net.wellavik.launcher.presentation.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import net.wellavik.launcher.R
import net.wellavik.launcher.presentation.screens.main.viewmodel.MainView
import net.wellavik.navigation_structure.interfaces.NavigationScreen
import net.wellavik.planner.ui.views.connectionerror.ErrorStateAction
import timber.log.Timber

/**
 * Base of the deep navigation's fragments: a screen is resumed when it is shown and paused when
 * it goes out of sight. A screen with a header hands it over in [setupCollapsingHeader]; the
 * header then moves up with the content, by at most [toolbarHeight].
 */
abstract class BaseFragment : Fragment(), NavigationScreen {

    protected var toolbar: Toolbar? = null
    protected var contentContainer: ViewGroup? = null
    protected var toolbarHeight = 0
    private var headerView: View? = null

    /** The main screen's view model, which a screen of the main screen is bound to while shown. */
    protected var mainView: MainView? = null
    private var boundMainView: MainView? = null

    protected fun bindMainView() {
        boundMainView = mainView
    }

    protected fun releaseMainView() {
        boundMainView = null
    }

    open fun refreshMainView() {}

    protected fun setupCollapsingHeader(root: View, header: AppBarLayout, toolbar: Toolbar) {
        contentContainer = root as? ViewGroup
        headerView = header
        this.toolbar = toolbar
    }

    /** Moves the header up by the content's scroll [offset]. */
    protected fun scrollOffsetFrom(offset: Int) {
        headerView?.translationY = -offset.coerceIn(0, toolbarHeight).toFloat()
    }

    /**
     * Shows the connection error state over [container] (faded in when [isAnimated]): a message
     * with a retry button, which takes the state away and has [action] try again.
     * [trackingInfo] tells which call failed.
     */
    protected fun showConnectionError(container: ViewGroup?, action: ErrorStateAction, isAnimated: Boolean, trackingInfo: String) {
        container ?: return
        Timber.w("Connection error: %s", trackingInfo)
        container.findViewById<View>(R.id.connectionErrorState)?.let { container.removeView(it) }
        val errorState = LayoutInflater.from(container.context).inflate(R.layout.view_connection_error_state, container, false)
        ViewCompat.requireViewById<View>(errorState, R.id.connectionErrorRetry).setOnClickListener {
            container.removeView(errorState)
            action.onRetry()
        }
        container.addView(errorState)
        if (isAnimated) {
            errorState.alpha = 0f
            errorState.animate().alpha(1f)
        }
    }

    open fun resumeScreen() {}

    open fun pauseScreen() {}

    override fun onEnter(isAnimated: Boolean) = resumeScreen()

    override fun onReturn() = resumeScreen()

    override fun onLeave() = pauseScreen()

    override fun onExit() = pauseScreen()

    override fun onBackground() = pauseScreen()
}
