package com.comscore

import android.content.Context

/**
 * Stand-in for comScore's Analytics: comScore's SDK loads a native Android library, which can't run
 * here. It keeps its configuration and whether it was started.
 */
object Analytics {

    private val configuration = Configuration()

    var started = false
        private set

    @JvmStatic
    fun getConfiguration(): Configuration = configuration

    @JvmStatic
    fun start(context: Context) {
        started = true
    }

    class Configuration {
        val clients = mutableListOf<PublisherConfiguration>()

        var validationMode = false
            private set

        fun addClient(client: PublisherConfiguration) {
            clients.add(client)
        }

        fun enableImplementationValidationMode() {
            validationMode = true
        }
    }
}
