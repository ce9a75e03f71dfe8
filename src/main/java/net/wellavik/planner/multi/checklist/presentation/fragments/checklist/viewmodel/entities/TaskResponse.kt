package net.wellavik.planner.multi.checklist.presentation.fragments.checklist.viewmodel.entities

class TaskResponse {
    class PostponementBanner
}
