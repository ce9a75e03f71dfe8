package net.wellavik.notifications

/**
 * A snack bar the web pages ask for, as JSON: its message, the action a tap hands on, its
 * [NotificationSnackBar.Type] value and where it comes from ("inbox" goes to the inbox).
 */
data class SnackBarConfig(
    val message: String? = null,
    val action: String? = null,
    val type: String? = null,
    val origin: String = "",
)
