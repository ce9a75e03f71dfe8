package net.wellavik.launcher.presentation.screens.providers

/**
 * Hears a search among the vendor categories.
 */
interface CategorySearchListener
