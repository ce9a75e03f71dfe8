package standin.pusher

import java.io.FileInputStream
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * Stand-in for the pusher service (which can't be had here): a WebSocket server at /pusher over
 * HTTPS, with the key of the key store `javax.net.ssl.keyStore` names (the backend stand-in's),
 * speaking what the app's AppPusher speaks. A client
 * subscribes with {"event":"pusher:subscribe","data":{"channel":...}}; each event given to
 * [trigger], or posted as {"channel","event","data"} to /pusher/events, goes to the clients
 * subscribed to its channel. Given the backend stand-in's port, it passes every other request on to
 * it, so that the app's one domain setting reaches both, as the app's pusher URL is on its API host.
 */
class PusherServer(private val backendPort: Int? = null) {

    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val clients = CopyOnWriteArrayList<Pair<WebSocket, String>>()
    private val client = OkHttpClient()

    init {
        val password = System.getProperty("javax.net.ssl.keyStorePassword").orEmpty().toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.keyStore")).use { store.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, password) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server.useHttps(context.socketFactory, false)
        // HTTP/1.1, whose Host header names the host to pass a request on to
        server.setProtocols(listOf(Protocol.HTTP_1_1))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/pusher" -> MockResponse().withWebSocketUpgrade(Subscriber())
                "/pusher/events" -> {
                    val event = JSONObject(request.body.readUtf8())
                    trigger(event.getString("channel"), event.getString("event"), event.opt("data")?.toString())
                    MockResponse()
                }
                else -> backendPort?.let { forward(request, it) } ?: MockResponse().setResponseCode(404)
            }
        }
    }

    // The request as it came, to the same host on the backend's port
    private fun forward(request: RecordedRequest, port: Int): MockResponse {
        val host = request.getHeader("Host").orEmpty()
        val body = request.body.readByteArray().takeIf { it.isNotEmpty() || request.method == "POST" }
        val headers = request.headers.newBuilder().removeAll("Content-Length").removeAll("Accept-Encoding").build()
        val call = Request.Builder().url("https://${host.substringBefore(':')}:$port${request.path}").headers(headers)
            .method(request.method, body?.let { RequestBody.create(null, it) }).build()
        return client.newCall(call).execute().use { response ->
            MockResponse().setResponseCode(response.code()).setHeaders(response.headers().newBuilder().removeAll("Content-Length").build())
                .setBody(Buffer().write(response.body()!!.bytes()))
        }
    }

    /** Listens on [port] (0: any free one) and gives the port. */
    fun start(port: Int = 0): Int {
        server.start(port)
        return server.port
    }

    /** Drops the open connections, then stops. */
    fun shutdown() {
        sockets.forEach { it.close(1001, null) }
        server.shutdown()
    }

    /** Sends the event to the clients subscribed to [channel], its data as JSON text. */
    fun trigger(channel: String, event: String, data: String?) {
        val message = JSONObject().put("event", event).put("channel", channel).put("data", data).toString()
        clients.filter { it.second == channel }.forEach { it.first.send(message) }
    }

    private inner class Subscriber : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
            webSocket.send(JSONObject().put("event", "pusher:connection_established").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            if (message.optString("event") == "pusher:subscribe") {
                val channel = message.getJSONObject("data").getString("channel")
                clients.add(webSocket to channel)
                webSocket.send(
                    JSONObject().put("event", "pusher_internal:subscription_succeeded").put("channel", channel).toString()
                )
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) {
            sockets.remove(webSocket)
            clients.removeAll { it.first == webSocket }
        }
    }
}
