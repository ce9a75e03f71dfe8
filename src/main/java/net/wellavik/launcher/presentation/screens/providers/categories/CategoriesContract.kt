package net.wellavik.launcher.presentation.screens.providers.categories

/**
 * The vendor categories' contract.
 */
interface CategoriesContract {

    /** A vendor category. */
    interface Category
}
