/*
 * Retrofit interface for the country list, which comes back as raw JSON so that each caller picks
 * the class of its elements.
 */
package net.wellavik.core.core_domain_locations.data

import com.google.gson.JsonArray
import io.reactivex.Single
import net.wellavik.framework.network.retrofit.apiService
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import retrofit2.http.GET

/**
 * The backend's locations API (EnvironmentUrls.coreUrl).
 */
interface LocationsApi {

    @GET("countries")
    fun countries(): Single<JsonArray>

    companion object {
        // Relative paths resolve against the core URL.
        fun create(): LocationsApi = apiService(EnvironmentUrls.coreUrl)
    }
}
