package net.wellavik.launcher.data.providers_rates.datasource.remote

import net.wellavik.launcher.MainApplication
import net.wellavik.launcher.commons.utils.ConnectivityHelper

/**
 * The vendors' rates as the backend serves them; it can serve them only while the device is online.
 */
class ProvidersRatesRemoteDataSource private constructor() {

    fun isActive(): Boolean = ConnectivityHelper.isConnected(MainApplication.context)

    companion object {
        private val dataSource by lazy { ProvidersRatesRemoteDataSource() }

        @JvmStatic
        fun getInstance(): ProvidersRatesRemoteDataSource = dataSource
    }
}
