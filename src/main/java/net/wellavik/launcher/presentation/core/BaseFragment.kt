package net.wellavik.launcher.presentation.core

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import net.wellavik.navigation_structure.interfaces.NavigationScreen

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

    protected fun setupCollapsingHeader(root: View, header: AppBarLayout, toolbar: Toolbar) {
        contentContainer = root as? ViewGroup
        headerView = header
        this.toolbar = toolbar
    }

    /** Moves the header up by the content's scroll [offset]. */
    protected fun scrollOffsetFrom(offset: Int) {
        headerView?.translationY = -offset.coerceIn(0, toolbarHeight).toFloat()
    }

    open fun resumeScreen() {}

    open fun pauseScreen() {}

    override fun onEnter(isAnimated: Boolean) = resumeScreen()

    override fun onReturn() = resumeScreen()

    override fun onLeave() = pauseScreen()

    override fun onExit() = pauseScreen()

    override fun onBackground() = pauseScreen()
}
