/*
 * Forces a 401 onto real responses for one path and leaves every other request untouched.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.executor.test

import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

// Rewrites every response for a matching path to 401.
class AllRequestTokenIsInvalid(private val targetUrl: String) : IRequestExecutor {
    override fun execute(chain: Interceptor.Chain, request: Request): Response {
        // The match is a substring test on the encoded path. The server is still called, and only
        // the status code is swapped, so body and headers stay real.
        return if (request.url.encodedPath.contains(targetUrl))
            return chain.proceed(request).newBuilder()
                .code(401)
                .build()
        else
            chain.proceed(request)
    }
}
