/*
 * Declares Koin singletons for the network layer: a request executor, the session, account and KYC
 * APIs built on the login backend URL, the two named interceptors those clients take, the app's
 * shared API and the socket login listener. Koin builds each singleton on its first get, so
 * declaration order does not matter.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.BuildConfig
import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountClient
import mob.exchange.tech.conn.data.network.rest.datasource.account.base.KycClient
import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor
import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.RequestExecutor
import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.SessionClient
import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.interceptor.KycSessionInterceptor
import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.interceptor.RefreshSessionInterceptor
import mob.exchange.tech.conn.data.network.sockets.datasource.SocketLoginListener
import mob.exchange.tech.conn.ui.App
import okhttp3.Interceptor
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val networkModule = module {
    // The cast registers this under IRequestExecutor, so consumers must inject the interface.
    single { RequestExecutor() as IRequestExecutor }

    single { SessionClient(BuildConfig.BACKEND_LOGIN_URL).refreshApi }
    // The qualifier string must match the named interceptor definition below exactly.
    single { AccountClient(BuildConfig.BACKEND_LOGIN_URL, get<Interceptor>(named("refreshInterceptor"))).accountApi }
    single { KycClient(BuildConfig.BACKEND_LOGIN_URL, get<Interceptor>(named("refreshOtpInterceptor"))).kycApi }
    single<Interceptor>(named("refreshInterceptor")) { RefreshSessionInterceptor(get(), get(), listOf("auth")) }
    single<Interceptor>(named("refreshOtpInterceptor")) { KycSessionInterceptor(get()) }
    // App.api is read when first requested, not when the module loads.
    single { App.api }
    single { SocketLoginListener() }
}
