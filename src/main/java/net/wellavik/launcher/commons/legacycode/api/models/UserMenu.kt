package net.wellavik.launcher.commons.legacycode.api.models

import com.google.gson.annotations.SerializedName

/**
 * The more menu of the app's user, as the users API gives it: who is logged in, the unread
 * message count and the menu's sections.
 */
class UserMenu(
    val isLogged: Boolean = false,
    val avatar: String? = null,
    numMessages: Int = 0,
    val isLegacyWebsiteUser: Boolean = false,
    val sections: List<Section> = emptyList(),
) {
    @SerializedName("numMessages")
    private var messages: Int = numMessages

    val numMessages: Int
        get() = messages

    fun setNumMessages(count: Int) {
        messages = count
    }

    class Section(val title: String? = null, val items: List<Item> = emptyList())

    /**
     * An entry of the menu. Its type says what a tap does: "messages", "profile", "login", "chat"
     * and "extra" have their own handlers; any other entry opens its url.
     */
    class Item(val title: String? = null, val url: String? = null, val type: String? = null)
}
