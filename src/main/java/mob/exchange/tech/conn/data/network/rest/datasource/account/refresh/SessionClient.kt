/*
 * Builds the HTTP client and Retrofit instance for session calls and adds an API key header to
 * every outgoing request. init loads the native library before anything can issue a request,
 * because the interceptor gets the key through a native method each time it runs. Only refreshApi
 * is exposed.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.refresh

import java.util.concurrent.TimeUnit

import mob.exchange.tech.conn.utils.extensions.decode

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class SessionClient(baseUrl: String) {

    // Encoded API key supplied by the native "keys" library.
    private external fun getApiKey(): String
    private val okHttpClient: OkHttpClient
    val refreshApi: SessionApi

    init {
        System.loadLibrary("keys")
        // The interceptor fetches and decodes the key on every request instead of caching it.
        // header() replaces any X-API-KEY already present.
        val builder = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("X-API-KEY", getApiKey().decode())
                    .build()
                chain.proceed(request)
            }

        okHttpClient = builder.build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

        // Every call made through refreshApi passes through the keyed client built above.
        refreshApi = retrofit.create(SessionApi::class.java)
    }
}
