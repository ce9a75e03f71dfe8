package net.wellavik.navigation_structure.interfaces

/**
 * A screen of the deep navigation. The controller tells it when it comes and goes: [onEnter]
 * when it is shown for the first time, [onReturn] when it is shown again, [onLeave] when a screen
 * is pushed over it, [onBackground] when another tab is selected, [onExit] when it is popped.
 */
interface NavigationScreen : Navigable {
    fun onEnter(isAnimated: Boolean)
    fun onReturn()
    fun onLeave()
    fun onExit()
    fun onBackground()
}
