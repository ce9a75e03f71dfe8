package net.wellavik.launcher.presentation.screens.chat

/** Where a chat was started from. */
enum class ChatSource { MAIN }
