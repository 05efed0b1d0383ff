/*
 * Fakes an expired token once per path without touching the network, then lets the immediate
 * repeat of that path reach the server. The stored path links each call to the previous one, so
 * the outcome depends on the order of requests.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.executor.test

import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

// Answers a fake 421 for a new path, then lets the repeated request through.
class AllRequestsIsExpiredFirstTime : IRequestExecutor {

    /**
     * Holds the path of the last faked request. It is cleared after the repeat passes, so the next
     * request is faked again.
     */
    private var previewPath = ""

    override fun execute(chain: Interceptor.Chain, request: Request): Response {
        // Example: /a is faked, a second /a proceeds, and a third /a is faked again. The sequence
        // /a then /b fakes both, because /b differs.
        return if (request.url.encodedPath != previewPath) {
            previewPath = request.url.encodedPath
            // Built locally, so nothing is sent for this attempt.
            return Response.Builder()
                .request(request)
                .body("{}".toResponseBody("application/json".toMediaTypeOrNull()))
                .protocol(Protocol.HTTP_2)
                .message("Token is expired")
                .code(421)
                .build()
        } else {
            previewPath = ""
            chain.proceed(request)
        }
    }
}
