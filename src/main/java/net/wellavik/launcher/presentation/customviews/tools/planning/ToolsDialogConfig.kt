package net.wellavik.launcher.presentation.customviews.tools.planning

/**
 * Who the tools sheet is shown to: a user who can plan (not a guest), and whether logged in.
 */
data class ToolsDialogConfig(val canPlan: Boolean, val isLogged: Boolean) {
    companion object {
        fun create(canPlan: Boolean, isLogged: Boolean) = ToolsDialogConfig(canPlan, isLogged)
    }
}
