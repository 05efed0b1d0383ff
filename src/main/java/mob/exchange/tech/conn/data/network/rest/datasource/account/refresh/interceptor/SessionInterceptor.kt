/*
 * Loads the native "keys" library when an instance is created. Each request is rewritten with an
 * X-API-KEY header, taken from the native getApiKey and passed through decode, and is then handed
 * to the request executor. Subclasses reuse buildRequest when they rebuild requests for retries.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.interceptor

import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.utils.extensions.decode
import mob.exchange.tech.conn.utils.extensions.toBearerToken
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

private const val AUTH_HEADER = "Authorization"
private const val X_API_HEADER = "X-API-KEY"

open class SessionInterceptor(private val requestExecutor: IRequestExecutor): Interceptor {

    private external fun getApiKey(): String

    init {
        System.loadLibrary("keys")
    }

    override fun intercept(chain: Interceptor.Chain): Response{
        val request = buildRequest(chain.request())
        return requestExecutor.execute(chain, request)
    }

    /**
     * The Authorization header is changed only when the request already has one. An empty value
     * becomes Settings.getAccessToken() converted by toBearerToken. A non-empty value is kept
     * unless forceChangeHeader is true. Requests without the header get none added.
     */
    protected fun buildRequest(request: Request, forceChangeHeader: Boolean = false): Request {
        return request.newBuilder()
            .header(X_API_HEADER, getApiKey().decode()).apply {
                // An existing auth header is kept unless it is empty or a change is forced
                request.header(AUTH_HEADER)?.let { authHeader ->
                    header(
                        AUTH_HEADER,
                        if (authHeader.isNotEmpty() && !forceChangeHeader) authHeader else Settings.getAccessToken().toBearerToken()
                    )
                }
            }.build()
    }
}
