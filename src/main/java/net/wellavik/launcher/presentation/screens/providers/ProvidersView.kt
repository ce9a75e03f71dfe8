/*
 * Contract for the providers list screen: search query and suggestions, category selection and
 * filters, refresh and loading, empty, error and message states, plus search tracking and
 * lifecycle clearing.
 */
package net.wellavik.launcher.presentation.screens.providers

import android.app.Activity
import net.wellavik.launcher.presentation.core.view.InstantAutoComplete
import net.wellavik.launcher.presentation.screens.providers.categories.CategoriesContract
import net.wellavik.launcher.presentation.screens.providers.categories.model.CategoryModel
import net.wellavik.launcher.presentation.screens.providers.commons.model.Provider

interface ProvidersView {

    fun applySearch(query: String, listener: CategorySearchListener, )
    fun setRefreshing(refreshing: Boolean)
    fun getSearchQuery(): String
    fun getSelectedCategory(): CategoriesContract.Category
    fun bindSearchView(view: InstantAutoComplete)
    fun clearFilters()
    fun openFilters()
    fun isCategoryExpanded() : Boolean
    fun showLoading()
    fun showSuggestion(
            suggestion: Provider.Suggest)
    fun setFavoriteEnabled(enabled: Boolean)
    /**
     * Takes four strings in the order category, query, location, source; swapping them still
     * compiles but records the values under the wrong names.
     */
    fun trackSearch(category: String, query: String, location: String, source: String,)
    fun showEmptyState()
    fun resetScroll()
    fun setSelectedCategory(category: CategoriesContract.Category, )
    fun hasResults(): Boolean
    fun dismissDialog()
    fun showMessage(message: String,)
    fun showError(networkAvailable: Boolean,)
    fun getCategories(): List<CategoryModel>
    fun hideKeyboard()
    /**
     * Returns a non-null Activity, unlike getActivity on ProvidersContentView and
     * ProvidersHostView, so callers here need no null check.
     */
    fun getActivity(): Activity
    fun onCleared()
    fun refreshData()
}
