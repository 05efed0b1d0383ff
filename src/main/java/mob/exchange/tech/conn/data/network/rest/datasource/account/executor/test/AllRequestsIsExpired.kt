/*
 * Stamps status 421 onto real responses whose path contains targetUrl and passes other requests
 * through.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.executor.test

import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

// Rewrites every response for a matching path to 421.
class AllRequestsIsExpired(private val targetUrl: String) : IRequestExecutor {

    override fun execute(chain: Interceptor.Chain, request: Request): Response {
        return if (request.url.encodedPath.contains(targetUrl))
            // The request still reaches the server. newBuilder keeps that response's body and
            // headers, so callers see a 421 with the real payload.
            return chain.proceed(request).newBuilder()
                .code(421)
                .build()
        else
            chain.proceed(request)
    }
}
