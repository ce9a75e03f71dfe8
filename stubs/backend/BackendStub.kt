package backend

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the app's backend (the hosts EnvironmentUrls builds), which can't be had here: one
 * HTTPS server on this machine answering the endpoints the app's API code calls, from the data it
 * holds and what it is sent. README.md ("Backend stand-in") tells how runs and tests point the app
 * at it. Each feature's endpoints are added to the router in [start].
 */
class BackendStub private constructor(private val server: HttpsServer) {

    val port: Int
        get() = server.address.port

    fun stop() = server.stop(0)

    companion object {

        /**
         * Starts a server with fresh data on [port] of this machine (0 takes a free one). Its TLS
         * key is the one in the key store that `javax.net.ssl.keyStore` and
         * `javax.net.ssl.keyStorePassword` name.
         */
        fun start(port: Int): BackendStub {
            val router = Router()
            val locations = Locations().addTo(router)
            Accounts(locations).addTo(router)
            Directory().addTo(router)
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(sslContext())
            server.createContext("/", router)
            server.start()
            return BackendStub(server)
        }

        // TLS from the first provider that has it (Conscrypt under Robolectric, whose EC parameters
        // the JDK's own TLS can't start with)
        private fun sslContext(): SSLContext {
            val password = System.getProperty("javax.net.ssl.keyStorePassword").orEmpty().toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("javax.net.ssl.keyStore")).use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
