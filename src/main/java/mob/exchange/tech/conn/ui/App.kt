/*
 * Application startup wires app-wide services: time library, analytics and crash reporting, Hawk
 * storage, the REST API client, a push topic subscription, a global Rx error handler, a
 * crash-reporting log tree, an ANR watchdog and Koin injection. The companion object holds the
 * shared lateinit references that other code reads, so onCreate must assign them before anything
 * touches them. Every REST request passes through two interceptors: one reports failed responses
 * to analytics, the other signs the request with stored keys.
 */
package mob.exchange.tech.conn.ui

import android.app.Application
import android.util.Log
import com.github.anrwatchdog.ANRWatchDog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.jakewharton.threetenabp.AndroidThreeTen
import com.orhanobut.hawk.Hawk
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.BuildConfig
import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.di.getAppComponents
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
        // Companion fields are lateinit, so reading one before its assignment here throws
        // UninitializedPropertyAccessException.
        instance = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true)
        // Hawk is built before createAPI, so the auth interceptor's per-request key reads find
        // initialized storage.
        Hawk.init(this).build()
        Settings.initRpcID()
        AndroidThreeTen.init(this)
        createAPI()
        // The outcome is only logged; msg stays "err" unless the task succeeded.
        FirebaseMessaging.getInstance().subscribeToTopic("notifications")
            .addOnCompleteListener { task ->
                var msg = "err"
                if (task.isSuccessful) {
                    msg = "subscribed to topic notifications"
                }
                Timber.tag("FCM").d(msg)
            }
        setRxErrorHandler()
        Timber.plant(CrashReportingTree())
        // 10 * 1000 ms gives a ten-second main-thread stall threshold; only the exception's cause
        // is recorded, and nothing when the cause is null.
        ANRWatchDog(10 * 1000).setReportMainThreadOnly().
        setANRListener { e ->
            Timber.tag("App").e(e, "Sending crash stats")
            e.cause?.let { firebaseCrashlytics.recordException(it) }
        }.start()
        initKoin()
    }

    private fun setRxErrorHandler() {
        RxJavaPlugins.setErrorHandler { e ->
            // Undeliverable exceptions are unwrapped, everything else is handled as it is
            val error = if (e is UndeliverableException) e.cause else e
            // I/O failures, such as a socket closing after the subscriber disposed, are ignored.
            if (error == null || error is IOException || error is SocketException) {
                return@setErrorHandler
            }
            if (error is InterruptedException) {
                return@setErrorHandler
            }
            // These errors go to the thread's uncaught handler, normally ending the process;
            // nothing happens if no handler is set.
            if (error is NullPointerException || error is IllegalArgumentException) {
                Thread.currentThread().uncaughtExceptionHandler?.
                uncaughtException(Thread.currentThread(), error)
                return@setErrorHandler
            }
            if (error is IllegalStateException) {
                Thread.currentThread().uncaughtExceptionHandler?.
                uncaughtException(Thread.currentThread(), error)
                return@setErrorHandler
            }
            // Logs the original, possibly wrapped, exception at WARN, which CrashReportingTree
            // does not forward because it only records DEBUG and ERROR.
            Timber.w(e, "Undeliverable exception received, not sure what to do")
        }
    }

    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Errors that ErrorWrapper classifies as offline or cancellation never reach crash
            // reporting.
            if (ErrorWrapper.isOffline(t) || ErrorWrapper.isCancel(t)) {
                return
            }
            // Only the throwable is recorded; the tag and message are discarded, and calls without
            // a throwable record nothing.
            if (priority == Log.DEBUG || priority == Log.ERROR) {
                t?.let {
                    firebaseCrashlytics.recordException(it)
                }
            }
        }
    }

    private fun initKoin() {
        startKoin {
            androidContext(this@App)
            modules(getAppComponents())
        }
    }

    companion object {
        lateinit var api: API
        lateinit var instance:  App
        lateinit var firebaseAnalytics: FirebaseAnalytics
        lateinit var firebaseCrashlytics: FirebaseCrashlytics
        var isLogined = false

        fun setupOkHttpClient(): OkHttpClient {
            // Reads both keys on every request, so stored key changes apply without rebuilding the
            // client; a missing key becomes an empty string in the Basic header.
            val interceptor = Interceptor { chain ->
                val requestBuilder = chain.request().newBuilder()
                chain.proceed(
                    requestBuilder.header(
                        "Authorization", Credentials.basic(
                            (Hawk.get<String>(TAG.PUBLIC_KEY.tag) ?: ""),
                            (Hawk.get<String>(TAG.PRIVATE_KEY.tag) ?: "")
                        )
                    ).build()
                )
            }

            val builder = OkHttpClient.Builder()
            with(builder) {
                connectTimeout(5, TimeUnit.MINUTES)
                readTimeout(5, TimeUnit.MINUTES)
                writeTimeout(5, TimeUnit.MINUTES)
                // Reports any non-2xx response to analytics, with its own event for URLs
                // containing the withdraw path (case-insensitive), and passes the response on
                // unchanged.
                val response = Interceptor {
                    val original = it.request()
                    val response = it.proceed(original)
                    if (!response.isSuccessful) {
                        if (original.url.toString().contains(
                                "api/2/account/crypto/withdraw", true)) {
                            AnalyticsManager.sendEvent(
                                AnalyticsManager.Event.ErrorWithdraw,
                                response.code,
                                response.message
                            )
                        } else {
                            AnalyticsManager.sendEvent(
                                AnalyticsManager.Event.ErrorResponseRest,
                                response.code,
                                response.message
                            )
                        }
                    }
                    response
                }
                // The application interceptor runs once per call, while the network interceptor
                // runs for each network request, so the Authorization header is also set on
                // redirect hops.
                addInterceptor(response)
                addNetworkInterceptor(interceptor)
            }

            return builder.build()
        }

        /**
         * Builds the Retrofit service from the build-config base URL with Gson conversion and
         * RxJava2 call adapters; calling it again replaces api with a fresh client.
         */
        fun createAPI() {
            api = Retrofit.Builder()
                .baseUrl(BuildConfig.BACKEND_URL)
                .client(setupOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(API::class.java)
        }
    }
}
