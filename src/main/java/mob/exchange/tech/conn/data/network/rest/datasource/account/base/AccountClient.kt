/*
 * Builds one OkHttp client with long timeouts and the supplied interceptor, then builds a Retrofit
 * instance on it and exposes the resulting AccountApi. Both are created in the constructor, so
 * every request through accountApi passes through refreshInterceptor.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.base

import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AccountClient( baseUrl: String, refreshInterceptor: Interceptor )
{
    private val okHttpClient: OkHttpClient

    val accountApi: AccountApi

    companion object
    {
        private fun logCurl( msg: String )
        {
            Log.d( "CURL", msg )
        }
    }

    init
    {
        val okHttpClientBuilder = OkHttpClient.Builder()

        // Connect, read and write each allow five minutes before a call fails with a timeout.
        okHttpClientBuilder.connectTimeout( 5, TimeUnit.MINUTES )
        okHttpClientBuilder.readTimeout( 5, TimeUnit.MINUTES )
        okHttpClientBuilder.writeTimeout( 5, TimeUnit.MINUTES )

        // Added as an application interceptor, so it runs once for each call, before OkHttp
        // follows any redirects.
        okHttpClientBuilder.addInterceptor( refreshInterceptor )

        okHttpClient    = okHttpClientBuilder.build()

        accountApi      = Retrofit
            .Builder()
            .baseUrl( baseUrl )
            .client( okHttpClient )
            .addConverterFactory( GsonConverterFactory.create() )
            .addCallAdapterFactory( RxJava2CallAdapterFactory.create() )
            .build()
            .create( AccountApi::class.java )
    }
}
