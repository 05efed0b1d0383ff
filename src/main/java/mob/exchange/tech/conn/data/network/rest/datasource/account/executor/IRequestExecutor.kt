/*
 * Lets a caller decide how an intercepted request becomes a response.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.executor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

interface IRequestExecutor {
    fun execute(chain: Interceptor.Chain, request: Request): Response
}
