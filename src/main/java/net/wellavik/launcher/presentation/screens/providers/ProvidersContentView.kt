/*
 * Contract for the providers content screen: account state and category selection, search binding,
 * progress, empty and keyboard states, and user messages shown as a toast or a banner.
 */
package net.wellavik.launcher.presentation.screens.providers

import android.app.Activity
import net.wellavik.launcher.presentation.core.view.InstantAutoComplete
import net.wellavik.launcher.presentation.screens.providers.categories.CategoriesContract

interface ProvidersContentView {

    @Throws(IllegalAccessException::class)
    fun updateAccount(isLoggedIn: Boolean, categoryId: String,)
    fun bindSearch(view: InstantAutoComplete)
    fun showProgress()
    fun hideProgress()
    fun showTitle(title: String)
    fun clearSelection()
    fun setCategory(category: CategoriesContract.Category, )
    fun getSelectedCategory(): CategoriesContract.Category
    fun reloadProviders()
    fun openProvider()
    fun showToast(message: String)
    fun showBanner(message: String)
    fun showEmpty()
    fun hideEmpty()
    fun hideKeyboard()
    /**
     * Nullable, so callers must handle a screen with no attached Activity.
     */
    fun getActivity(): Activity?
    fun showResults(message: String, group: String, city: String, type: String)
}
