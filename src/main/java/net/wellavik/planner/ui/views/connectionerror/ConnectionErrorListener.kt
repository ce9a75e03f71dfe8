package net.wellavik.planner.ui.views.connectionerror

interface ConnectionErrorListener
