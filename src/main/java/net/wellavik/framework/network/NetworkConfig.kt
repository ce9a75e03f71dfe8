package net.wellavik.framework.network

/** The network the device is on, as the API clients report it in their headers. */
interface NetworkConfig {
    fun getConnectionType(): String
}
