package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder

/**
 * A request to the backend stand-in: its method, path, and the parameters of its query and of its
 * form body; the host it was sent to and the session cookie the app's clients send with it.
 */
class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val form: Map<String, String>,
    val host: String = "",
    val session: String? = null
)

/**
 * An answer of the backend stand-in: its status and a body sent as JSON.
 */
class Reply(val status: Int, val body: Any?)

/**
 * Hands each request to the endpoint added for its method and path; others get 404.
 */
class Router : HttpHandler {

    private val endpoints = mutableMapOf<String, (Request) -> Reply>()

    fun on(method: String, path: String, endpoint: (Request) -> Reply) {
        endpoints["$method $path"] = endpoint
    }

    override fun handle(exchange: HttpExchange) {
        try {
            val form = if (exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) {
                parameters(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } else {
                emptyMap()
            }
            val request = Request(
                exchange.requestMethod, exchange.requestURI.path, parameters(exchange.requestURI.rawQuery), form,
                exchange.requestHeaders.getFirst("Host").orEmpty(), exchange.requestHeaders.getFirst("x-app-session-cookie")
            )
            val reply = synchronized(this) {
                endpoints["${request.method} ${request.path}"]?.invoke(request) ?: Reply(404, mapOf("error" to "Not found"))
            }
            val body = Gson().toJson(reply.body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }

    private fun parameters(encoded: String?): Map<String, String> =
        encoded.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
}
