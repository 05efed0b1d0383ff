/*
 * Gives a fake 421 token-expired reply to every other matching request, alternating with real
 * responses. One flag is shared by all paths that contain targetUrl.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.executor.test

import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

// For a matching path, alternates between a fake 421 and the real response.
class RequestIsExpiredFirstTime(private val targetUrl: String) : IRequestExecutor {

    /**
     * Because the flag is shared, two different matching paths in a row count as the first and the
     * second request.
     */
    private var isFirstRequest = true

    override fun execute(chain: Interceptor.Chain, request: Request): Response {
        return if (request.url.encodedPath.contains(targetUrl)) {
            if (isFirstRequest) {
                isFirstRequest = false
                // The chain is never called here, so the server never sees this attempt. The body
                // is an empty JSON object.
                return Response.Builder()
                    .request(request)
                    .body("{}".toResponseBody("application/json".toMediaTypeOrNull()))
                    .protocol(Protocol.HTTP_2)
                    .message("Token is expired")
                    .code(421)
                    .build()
            } else {
                // Resetting the flag repeats the pattern for successive matching requests: fake,
                // real, fake, real.
                isFirstRequest = true
                chain.proceed(request)
            }
        } else {
            // Non-matching requests leave the flag as it is.
            chain.proceed(request)
        }
    }
}
