package net.wellavik.launcher.presentation.screens.main.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatBotManager
import net.wellavik.launcher.commons.legacycode.managers.chat.ChatConfig
import net.wellavik.launcher.presentation.core.WebScreen
import net.wellavik.launcher.presentation.screens.chat.ChatSource

/**
 * Drives the chat head ([image]), its message bubble and its unread badge, keeping the chat's
 * state in [ChatBotManager]. Listeners hear each unread count.
 */
class ChatManager(
    private val context: Context,
    private val image: ImageView,
    private val bubble: TextView,
    private val badge: TextView,
) : ChatView {

    /** Told of the chat's unread count. */
    interface Listener {
        fun setBadgeCount(badgeCount: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var animationDuration = 0L
    private var payload: String? = null

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /** The chat shows only where the backend allows it and the user can be identified. */
    fun isEnabled(): Boolean = ChatBotManager.canShowChatbot(context) && ChatBotManager.hasUserIdentifier(context)

    override fun open(payload: String?) {
        payload?.let { this.payload = it }
        ChatBotManager.setOpen()
        image.animate().cancel()
        image.alpha = 1f
        image.visibility = View.VISIBLE
    }

    override fun configure(state: String, layout: ChatConfig.ChatLayout?, delay: Int, message: String?) {
        ChatBotManager.setChatState(state)
    }

    /** Shows [title] in the bubble after [delay] ms, with [count] unread messages. */
    override fun showMessage(title: String, delay: Int, count: Int) {
        handler.postDelayed({
            bubble.text = title
            bubble.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            setUnreadMessages(count)
        }, delay.toLong())
    }

    override fun setUnreadMessages(count: Int) {
        badge.text = count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
        listeners.forEach { it.setBadgeCount(count) }
    }

    override fun setPayload(payload: String) {
        this.payload = payload
    }

    override fun shouldShowTabs(): Boolean = !isChatOpen()

    override fun isChatOpen(): Boolean = "open" == ChatBotManager.currentChatState

    override fun setAnimationDuration(duration: Int) {
        animationDuration = duration.toLong()
    }

    /** Fades the chat head out over the animation duration. */
    override fun hide() {
        ChatBotManager.setHidden()
        bubble.visibility = View.GONE
        image.animate().alpha(0f).setDuration(animationDuration)
            .withEndAction { image.visibility = View.GONE }
    }

    override fun reset() {
        payload = null
        bubble.visibility = View.GONE
        setUnreadMessages(0)
    }

    fun close() {
        ChatBotManager.setClosed()
        image.visibility = View.GONE
        bubble.visibility = View.GONE
    }

    /** After [delay] ms, shows the chat head only while the chat is enabled and open or minimized. */
    fun scheduleUpdate(delay: Int) {
        handler.postDelayed({
            val visible = isEnabled() && !ChatBotManager.isClosed && !ChatBotManager.isHidden
            image.visibility = if (visible) View.VISIBLE else View.GONE
        }, delay.toLong())
    }

    /** Reloads [screen]'s page and updates the chat head for it. */
    fun reloadScreen(screen: WebScreen) {
        screen.reload()
        scheduleUpdate(0)
    }

    /** Starts a chat with the planner [plannerId], from [source]. */
    fun startChat(context: Context, plannerId: String, source: ChatSource, chatView: ChatView, onStarted: () -> Unit) {
        chatView.setPayload(plannerId)
        chatView.open()
        onStarted()
    }
}
