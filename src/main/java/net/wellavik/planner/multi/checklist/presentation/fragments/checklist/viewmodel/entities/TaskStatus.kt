package net.wellavik.planner.multi.checklist.presentation.fragments.checklist.viewmodel.entities

enum class TaskStatus {
    TODO
}
