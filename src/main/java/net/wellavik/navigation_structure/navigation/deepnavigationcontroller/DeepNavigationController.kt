package net.wellavik.navigation_structure.navigation.deepnavigationcontroller

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import net.wellavik.navigation_structure.interfaces.NavigationScreen

/**
 * Keeps one stack of screens per tab in a fragment container; the first screen of a stack is the
 * tab's root. Only the top of the current tab's stack is shown, the others stay hidden with their
 * state. Screens are told when they come and go (see [NavigationScreen]) once the container has
 * run the change, and each push and pop is reported with its tab index on [getScreenAdded] and
 * [getPreviousScreenShown]. Nothing is put in the container before [start].
 */
open class DeepNavigationController {

    /**
     * A screen that acts when its tab is selected again while it is shown.
     */
    interface Reselectable {
        fun onReselected(isReselected: Boolean)
    }

    private var fragmentManager: FragmentManager? = null
    private var containerId = 0
    private var started = false
    private val stacks = mutableListOf<MutableList<NavigationScreen>>()
    private val tags = HashMap<NavigationScreen, String?>()
    private val added = HashSet<NavigationScreen>()

    private val screenAdded = PublishSubject.create<Int>()
    private val previousScreenShown = PublishSubject.create<Int>()

    /** The index of the tab shown. */
    var tab = 0
        private set

    /** The number of tabs known, with or without screens. */
    val tabCount: Int
        get() = stacks.size

    /** A new host (another fragment manager, as a new main screen has) starts with no screens. */
    fun init(fragmentManager: FragmentManager, containerId: Int) {
        if (fragmentManager !== this.fragmentManager) {
            stacks.clear()
            tags.clear()
            added.clear()
            started = false
            tab = 0
        }
        this.fragmentManager = fragmentManager
        this.containerId = containerId
    }

    fun setContainerId(containerId: Int) {
        this.containerId = containerId
    }

    /** Shows the current tab's top screen; later changes reach the container as they happen. */
    fun start() {
        started = true
        val screen = topOf(tab) ?: return
        val first = screen !in added
        commit(show = screen) { if (first) screen.onEnter(false) else screen.onReturn() }
    }

    /** Makes [root] the only screen of tab [index] (none when null). */
    fun replaceRoot(index: Int, root: NavigationScreen?, tag: String? = null) {
        val stack = stackOf(index)
        val old = stack.filter { it !== root }
        stack.clear()
        if (root != null) {
            stack.add(root)
            tags[root] = tag
        }
        val shown = root.takeIf { index == tab }
        commit(show = shown, remove = old) {
            old.forEach { it.onExit() }
            shown?.onEnter(false)
        }
    }

    /** Puts [screen] in place of the top screen of tab [index]. */
    fun replaceTop(index: Int, screen: NavigationScreen, tag: String? = null) {
        val stack = stackOf(index)
        val old = stack.removeLastOrNull()?.takeIf { it !== screen }
        stack.add(screen)
        tags[screen] = tag
        val shown = screen.takeIf { index == tab }
        commit(show = shown, remove = listOfNotNull(old)) {
            old?.onExit()
            shown?.onEnter(false)
        }
    }

    /** Puts [screen] on top of tab [index] (the current tab by default). */
    fun pushScreen(screen: NavigationScreen, tag: String? = null, index: Int = tab) {
        val stack = stackOf(index)
        val previous = stack.lastOrNull()
        stack.add(screen)
        tags[screen] = tag
        if (index == tab) {
            commit(hide = previous, show = screen) {
                previous?.onLeave()
                screen.onEnter(true)
            }
        }
        screenAdded.onNext(index)
    }

    /** Removes the current tab's top screen unless it is the root; tells whether it did. */
    fun pop(): Boolean {
        val stack = stackOf(tab)
        if (stack.size < 2) return false
        val popped = stack.removeAt(stack.lastIndex)
        val top = stack.last()
        commit(show = top, remove = listOf(popped)) {
            popped.onExit()
            top.onReturn()
        }
        previousScreenShown.onNext(tab)
        return true
    }

    /** Removes every screen of tab [index] above its root. */
    fun popToRoot(index: Int = tab) {
        val stack = stackOf(index)
        if (stack.size < 2) return
        val popped = stack.subList(1, stack.size).toList()
        stack.removeAll(popped)
        val root = stack.first().takeIf { index == tab }
        commit(show = root, remove = popped) {
            popped.forEach { it.onExit() }
            root?.onReturn()
        }
        previousScreenShown.onNext(index)
    }

    /** Shows tab [index] as it was left; a tab without screens is not shown. */
    fun showTab(index: Int) {
        val next = topOf(index) ?: return
        if (index == tab) return
        val previous = topOf(tab)
        val first = next !in added
        tab = index
        commit(hide = previous, show = next) {
            previous?.onBackground()
            if (first) next.onEnter(false) else next.onReturn()
        }
    }

    fun rootOf(index: Int): NavigationScreen? = stacks.getOrNull(index)?.firstOrNull()

    fun topOf(index: Int): NavigationScreen? = stacks.getOrNull(index)?.lastOrNull()

    /** The screens of tab [index], root first, or null when there is no such tab. */
    fun entriesOf(index: Int): List<NavigationScreen>? = stacks.getOrNull(index)?.toList()

    fun rootScreens(): List<NavigationScreen> = stacks.mapNotNull { it.firstOrNull() }

    fun topScreens(): List<NavigationScreen> = stacks.mapNotNull { it.lastOrNull() }

    fun allScreens(): List<NavigationScreen> = stacks.flatten()

    /** The tab index of each screen put on top of a tab. */
    fun getScreenAdded(): Observable<Int> = screenAdded

    /** The tab index of each tab that shows its previous screen again after a pop. */
    fun getPreviousScreenShown(): Observable<Int> = previousScreenShown

    private fun stackOf(index: Int): MutableList<NavigationScreen> {
        while (stacks.size <= index) stacks.add(mutableListOf())
        return stacks[index]
    }

    /**
     * Runs one change in the container and [then] once it has run. Screens must be fragments.
     */
    private fun commit(
        hide: NavigationScreen? = null,
        show: NavigationScreen? = null,
        remove: List<NavigationScreen> = emptyList(),
        then: () -> Unit,
    ) {
        remove.forEach { tags.remove(it) }
        val manager = fragmentManager ?: return
        if (!started) return
        val transaction = manager.beginTransaction()
        remove.filter { added.remove(it) }.forEach { transaction.remove(it as Fragment) }
        if (hide != null && hide !== show && hide in added) transaction.hide(hide as Fragment)
        if (show != null) {
            if (added.add(show)) {
                transaction.add(containerId, show as Fragment, tags[show])
            } else {
                transaction.show(show as Fragment)
            }
        }
        transaction.runOnCommit(then)
        transaction.commitAllowingStateLoss()
    }
}
