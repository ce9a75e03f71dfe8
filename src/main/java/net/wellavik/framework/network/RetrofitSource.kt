package net.wellavik.framework.network

import retrofit2.Retrofit

/** Gives the Retrofit that the app's API services are created from. */
interface RetrofitSource {
    fun createRetrofit(): Retrofit
}
