package net.wellavik.data.network.vendors

import io.reactivex.Completable
import io.reactivex.Single
import net.wellavik.framework.network.retrofit.apiService
import net.wellavik.launcher.commons.utils.FeatureFlags
import net.wellavik.launcher.environment.providers.EnvironmentUrls
import net.wellavik.launcher.presentation.screens.providers.vendors.models.DirectoryVendorMetadata
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * The backend's vendor directory, under the vendors URL (the one ApiErrorReporter names its
 * paths under): the search, a page at a time, and the user's favourites.
 */
interface DirectoryApi {

    /** The vendors found with [params] (category, city, filters), from "offset" on, "limit" of them. */
    @GET("directory/search")
    fun search(@QueryMap params: Map<String, String>): Single<DirectoryVendorMetadata>

    /** Saves the vendor among the favourites of the session's user. */
    @FormUrlEncoded
    @POST("directory/favourites")
    fun saveFavourite(@Field("vendorId") vendorId: Int): Completable

    companion object {
        fun create(): DirectoryApi =
            apiService(EnvironmentUrls.coreUrl + "/" + EnvironmentUrls.nativeVendorsUrl(FeatureFlags.vendorsUrlParam()))
    }
}
