/*
 * Builds a Retrofit instance whose OkHttp client adds a fixed set of headers to every request and
 * posts unsuccessful responses to an event bus. createRetrofit passes the constructor values to
 * createHttpClientBuilder, which sets timeouts, adds the logging interceptor and then
 * HeaderInterceptor, and sets the shared connection pool if one is given. HeaderInterceptor runs
 * once per call: it copies the request, adds the headers, sends the request, then summarizes the
 * response. Response bodies are parsed by a lenient Gson, and service methods can return coroutine
 * or RxJava 2 types.
 */
package net.wellavik.framework.network.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import net.wellavik.framework.network.AppConstants
import net.wellavik.framework.network.AppVersion
import net.wellavik.framework.network.AuthHeaders
import net.wellavik.framework.network.ExperimentConfig
import net.wellavik.framework.network.NetworkConfig
import net.wellavik.framework.network.RetrofitSource
import net.wellavik.framework.network.UserAgentProvider
import net.wellavik.framework.network.legacy_httpcallsummary.HttpCallSummaryFactory
import net.wellavik.launcher.commons.legacycode.managers.cookies.WebHostCookies
import net.wellavik.libraries.lib_events.implementations.EventBus
import net.wellavik.libraries.lib_events.model.Event
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitFactory(
    private val cookieManager: WebHostCookies?,
    private val connectionPool: ConnectionPool?,
    private val sessionCookieName: String?,
    private val userAgentProvider: UserAgentProvider,
    private val loggingInterceptor: HttpLoggingInterceptor?,
    private val baseUrl: String,
    private val extraHeaders: Map<String, String>,
    private val networkConfig: NetworkConfig?
) : RetrofitSource {

    /**
     * Application interceptor that reads the cookie, user agent, auth, version and experiment
     * values when each request is made, so changes to them apply to the next call.
     */
    class HeaderInterceptor(
        private val cookieManager: WebHostCookies?,
        private val sessionCookieName: String?,
        private val userAgentProvider: UserAgentProvider,
        private val headers: Map<String, String>,
        private val networkConfig: NetworkConfig?
    ) : Interceptor {

        /**
         * Headers are added with addHeader, which appends a value, so a header the caller already
         * set is sent twice rather than replaced.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original.newBuilder()

            builder.addHeader("x-app-partner-key", AppConstants.PARTNER_KEY)

            // A null cookie manager, or a missing or empty cookie, leaves the session header out.
            // A null cookie name is looked up as an empty name.
            val cookieValue = cookieManager?.getCookie(sessionCookieName.orEmpty())
            if (!cookieValue.isNullOrEmpty()) {
                builder.addHeader("x-app-session-cookie", cookieValue)
            }

            // An empty user agent leaves out both user-agent headers. Otherwise the same value
            // goes into the custom header and the standard one.
            val userAgent = userAgentProvider.getUserAgent().takeIf { it.isNotEmpty() }
            if (userAgent != null) {
                builder.addHeader("x-app-user-agent", userAgent)
                builder.addHeader("User-Agent", userAgent)
            }

            builder.addHeader("Authorization", AuthHeaders.getAuthorization())
            builder.addHeader("Accept", "application/json")
            // A missing map key still sends the header, with an empty value.
            builder.addHeader("x-app-users-android", headers["x-app-users-android"].orEmpty())
            builder.addHeader("x-app-users-android-version", AppVersion.getVersionName())
            builder.addHeader("x-app-users-android-customer-user-id", headers["x-app-users-android-customer-user-id"].orEmpty())

            // A null network config or connection type also sends the header with an empty value.
            val connectionType = networkConfig?.getConnectionType().orEmpty()
            builder.addHeader("x-app-connection-type", connectionType)
            builder.addHeader("x-app-exp", ExperimentConfig.getExperiments())

            // The original method and body are set again on the copy, so only headers change
            // before the request moves down the chain.
            val response = chain.proceed(builder.method(original.method(), original.body()).build())

            // Reporting a failed call must never break the request itself.
            try {
                // Only unsuccessful calls are reported, as the summary serialized to a JSON
                // string. The response is returned the same way whether or not reporting works.
                val summary = HttpCallSummaryFactory.fromResponse(response)
                if (!summary.isSuccessful()) {
                    EventBus.getEvents().postValue(Event(Gson().toJsonTree(summary).toString()))
                }
            } catch (e: Throwable) {
            }

            return response
        }

    }

    override fun createRetrofit(): Retrofit {
        // Creates a new OkHttpClient on each call, sharing only the connection pool. Retrofit
        // checks call adapter factories in the order they were added, so the coroutine factory is
        // tried before the RxJava 2 one.
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                createHttpClientBuilder(
                    cookieManager,
                    sessionCookieName,
                    userAgentProvider,
                    loggingInterceptor,
                    extraHeaders,
                    networkConfig
                ).build()
            )
            .addConverterFactory(
                GsonConverterFactory.create(GsonBuilder().setLenient().create())
            )
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        return retrofitBuilder.build()
    }

    /**
     * Returns the unbuilt builder so callers can add more settings. It uses its parameters, but
     * takes the connection pool from the class field.
     */
    fun createHttpClientBuilder(
        cookieManager: WebHostCookies?,
        sessionCookieName: String?,
        userAgentProvider: UserAgentProvider,
        loggingInterceptor: HttpLoggingInterceptor?,
        headers: Map<String, String>,
        networkConfig: NetworkConfig?
    ): OkHttpClient.Builder {
        // Application interceptors run in the order they are added. The logging interceptor
        // therefore sees each request before HeaderInterceptor adds its headers.
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.MINUTES)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(
                HeaderInterceptor(
                    cookieManager,
                    sessionCookieName,
                    userAgentProvider,
                    headers,
                    networkConfig
                )
            )
        // With no pool given, each client built here gets its own default pool.
        connectionPool?.let { builder.connectionPool(it) }
        return builder
    }
}
