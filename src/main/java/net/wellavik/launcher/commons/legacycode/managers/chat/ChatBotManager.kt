/*
 * Holds the chatbot's in-memory display state as one of four strings and stores in preferences
 * whether the backend allows showing it. The state lives only in this object, so it starts again
 * at "close" in a new process. The show permission survives because it is kept in preferences.
 */
package net.wellavik.launcher.commons.legacycode.managers.chat

import android.content.Context
import android.text.TextUtils
import net.wellavik.launcher.commons.data.utils.PrefsHelper
import net.wellavik.launcher.commons.legacycode.data.utils.UserUtils
import net.wellavik.launcher.environment.providers.EnvironmentUrls

object ChatBotManager {

    private var chatState = "close"

    val minimizedValue: String
        get() = "minimized"

    val currentChatState: String
        get() = chatState

    val isHidden: Boolean
        get() = "hidden" == chatState

    val isMinimized: Boolean
        get() = "minimized" == chatState

    val isClosed: Boolean
        get() = "close" == chatState

    fun canShowChatbot(context: Context): Boolean {
        var canShow = true

        // While no backend value has been stored yet, the chatbot is allowed by default.
        if (PrefsHelper.hasKey(context, "CHATBOT_CAN_BE_SHOWN_FROM_BACKEND_LAST_VALUE")) {
            canShow = PrefsHelper.getBoolean(
                context,
                "CHATBOT_CAN_BE_SHOWN_FROM_BACKEND_LAST_VALUE"
            )
        }

        return canShow
    }


    fun hasUserIdentifier(context: Context): Boolean {
        val webBaseUrl = EnvironmentUrls.webBaseUrl
        val user = UserUtils.currentUser
        // Registered users are identified by userId. Anyone else gets the device GUID, which may
        // be generated and stored as a side effect of this check.
        val userId =
            if ("user" == user.userType) user.userId else DeviceGuidManager.getOrCreateGuid(
                context,
                webBaseUrl
            )
        return !TextUtils.isEmpty(userId)
    }

    fun isHiddenState(state: String?): Boolean {
        return "hidden" == state
    }

    fun setCanBeShown(context: Context, canBeShown: Boolean) {
        PrefsHelper.setBoolean(context, "CHATBOT_CAN_BE_SHOWN_FROM_BACKEND_LAST_VALUE", canBeShown)
    }

    fun setChatState(state: String?) {
        // A null or unknown state is ignored and the previous state is kept.
        if ("close" == state || "open" == state || "hidden" == state || "minimized" == state) {
            chatState = state.toString()
        }
    }

    fun setClosed() {
        chatState = "close"
    }

    fun setHidden() {
        chatState = "hidden"
    }

    fun setMinimized() {
        // Uses minimizedValue so it matches the string that isMinimized compares against.
        chatState = minimizedValue
    }

    fun setOpen() {
        chatState = "open"
    }

}
