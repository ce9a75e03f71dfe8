package net.wellavik.launcher.presentation.screens.webview

/**
 * The main screen's bottom bars as the web screens move them while their pages scroll.
 */
interface BottomBarInterface {
    /** How much of the bottom bar shows, from 0 (hidden) to 1. */
    fun getBottomBarVisibility(): Float

    fun setBottomBarTranslation(translation: Float)

    fun setTabBarTranslation(translation: Float)
}
