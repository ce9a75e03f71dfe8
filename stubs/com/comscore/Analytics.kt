package com.comscore

import android.content.Context

/**
 * Stand-in for comScore's Analytics: comScore's SDK loads a native Android library, which can't run
 * here. It takes the calls the app makes and does nothing with them.
 */
object Analytics {

    private val configuration = Configuration()

    @JvmStatic
    fun getConfiguration(): Configuration = configuration

    @JvmStatic
    fun start(context: Context) {}

    class Configuration {
        fun addClient(client: PublisherConfiguration) {}

        fun enableImplementationValidationMode() {}
    }
}
