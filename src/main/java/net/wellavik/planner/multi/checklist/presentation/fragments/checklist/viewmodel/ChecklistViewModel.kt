/*
 * Declares the checklist screen's contract: the title, header, status filter, view state and
 * search suggestions are observable LiveData, while the subtitle, postponement banner and items
 * are read directly. Task actions take a position, and connection-error callbacks come through
 * ConnectionErrorListener.
 */
package net.wellavik.planner.multi.checklist.presentation.fragments.checklist.viewmodel

import androidx.lifecycle.LiveData
import net.wellavik.libraries.base.classes.ViewState
import net.wellavik.planner.multi.checklist.presentation.fragments.checklist.adapter.ChecklistAdapterItem
import net.wellavik.planner.multi.checklist.presentation.fragments.checklist.viewmodel.entities.Header
import net.wellavik.planner.multi.checklist.presentation.fragments.checklist.viewmodel.entities.TaskResponse
import net.wellavik.planner.multi.checklist.presentation.fragments.checklist.viewmodel.entities.TaskStatus
import net.wellavik.planner.ui.views.connectionerror.ConnectionErrorListener

internal interface ChecklistViewModel : ConnectionErrorListener {

    val title: LiveData<String?>

    val subtitle: String?

    val header: LiveData<Header?>

    val postponementBanner: TaskResponse.PostponementBanner

    val statusFilter: LiveData<TaskStatus?>

    val viewState: LiveData<ViewState?>

    /**
     * Unlike most state here, this is a plain list rather than LiveData, so it cannot be observed
     * for changes.
     */
    val items: List<ChecklistAdapterItem?>

    val searchSuggestions: LiveData<List<String>?>

    fun getAllTasks(status: TaskStatus = statusFilter.value ?: TaskStatus.TODO, showCompleted: Boolean = true)

    fun selectTab(position: Int)

    fun filterTasksByStatus(status: TaskStatus = statusFilter.value ?: TaskStatus.TODO)

    fun clearFilters()

    fun setSearchQuery(query: String?)

    fun setLoading(loading: Boolean)

    fun showToast(msg: String)

    fun showMessage(message: String)

    fun removeTask(position: Int)

    fun setTaskState(position: Int, isDone: Boolean)

    fun selectTask(position: Int)
}
