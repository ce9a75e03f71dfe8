package net.wellavik.libs.lib_pusher

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The app's WebSocket connection to the pusher server at [setUrl]'s URL. Messages are JSON
 * objects with "event", "channel" and "data"; the channels subscribed to are subscribed again
 * on each connection. A failed connection is reported to each channel as a "pusher:error".
 */
class AppPusher(private val client: OkHttpClient = OkHttpClient()) {

    private var url: String? = null
    private var socket: WebSocket? = null
    @Volatile
    private var connected = false
    private val channels = CopyOnWriteArraySet<String>()
    private val messages = PublishSubject.create<JSONObject>().toSerialized()

    fun setUrl(url: String) {
        this.url = url
    }

    fun isConnected(): Boolean = connected

    fun getMessages(): Observable<JSONObject> = messages

    /** Opens the connection unless one is open or opening. */
    @Synchronized
    fun connect() {
        val target = url ?: return
        if (socket != null) return
        socket = client.newWebSocket(Request.Builder().url(target).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
                channels.forEach { send(webSocket, it) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    messages.onNext(JSONObject(text))
                } catch (exception: Exception) {
                    // Not a pusher message
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onEnd(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onEnd(webSocket)
                channels.forEach { messages.onNext(JSONObject().put("event", "pusher:error").put("channel", it)) }
            }
        })
    }

    @Synchronized
    private fun onEnd(webSocket: WebSocket) {
        if (socket == webSocket) {
            socket = null
            connected = false
        }
    }

    @Synchronized
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
        connected = false
    }

    /** Subscribes to [channel], connecting first if needed. */
    fun subscribe(channel: String) {
        channels.add(channel)
        val webSocket = socket
        if (webSocket != null && connected) send(webSocket, channel) else connect()
    }

    private fun send(webSocket: WebSocket, channel: String) {
        val data = JSONObject().put("channel", channel)
        webSocket.send(JSONObject().put("event", "pusher:subscribe").put("data", data).toString())
    }
}
