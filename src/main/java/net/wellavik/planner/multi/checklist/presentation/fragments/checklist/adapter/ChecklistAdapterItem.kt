package net.wellavik.planner.multi.checklist.presentation.fragments.checklist.adapter

interface ChecklistAdapterItem
