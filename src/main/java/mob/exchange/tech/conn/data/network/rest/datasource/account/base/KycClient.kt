/*
 * Builds the KycApi implementation once, at construction, on an OkHttp client that sends every
 * request through the given interceptor. The client allows up to five minutes each for connecting,
 * reading and writing, and kycApi is the only member exposed.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.base

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class KycClient(baseUrl: String, refreshInterceptor: Interceptor) {

    val kycApi: KycApi
    private val okHttpClient: OkHttpClient

    init {
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .addInterceptor(refreshInterceptor)
            .build()
        // Retrofit throws IllegalArgumentException if baseUrl's path does not end in a slash.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        kycApi = retrofit.create(KycApi::class.java)
    }
}
