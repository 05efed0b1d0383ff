/*
 * Default executor that hands each request unchanged to the rest of the OkHttp chain.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.executor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RequestExecutor : IRequestExecutor {
    override fun execute(chain: Interceptor.Chain, request: Request): Response =
        chain.proceed(request)
}
