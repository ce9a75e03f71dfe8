package net.wellavik.navigation_structure.interfaces

/**
 * A navigable shown over the others as a modal: the URLs it opens stay in it.
 */
interface ModalNavigable : Navigable
