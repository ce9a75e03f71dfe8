/*
 * Sends a HEAD request through the given client, which runs the call on its own threads. It reads
 * the URL of the request that produced the last response, and posts both outcomes to the main
 * looper.
 */
package net.wellavik.launcher.utils

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Finds where a link leads once its redirects are followed. The answer comes on the main thread.
 */
class RedirectResolver(private val client: OkHttpClient = OkHttpClient()) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun resolve(url: URL, onResolved: (URL) -> Unit, onError: (Throwable) -> Unit) {
        client.newCall(Request.Builder().url(url).head().build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // When the client follows redirects, the response's request is the last one sent,
                // so its URL is the final target. Any status code, an error code too, counts as
                // resolved.
                val target = response.request().url().url()
                response.close()
                mainHandler.post { onResolved(target) }
            }

            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onError(e) }
            }
        })
    }
}
