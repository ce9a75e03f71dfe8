package net.wellavik.launcher.presentation.screens.providers.categories.model

/**
 * A vendor category as listed.
 */
class CategoryModel
