/*
 * Adds the API key and token headers through the inherited buildRequest and sends the request
 * through the executor. On a 401 it reports an invalid token and an expired session to analytics
 * and logs the user out, but still returns the 401 response to the caller.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.interceptor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import okhttp3.Interceptor
import okhttp3.Response

class KycSessionInterceptor(private val requestExecutor: IRequestExecutor) :
    SessionInterceptor(requestExecutor) {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = buildRequest(chain.request())
        val response = requestExecutor.execute(chain, request)
        if (response.code == 401) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationTokenIsInvalid)
            logout()
        }
        return response
    }

    private fun logout() {
        // Blocks the network thread until the logout on the Main dispatcher finishes.
        runBlocking(Dispatchers.Main) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationSessionIsExpired)
            SharedActions.logout()
        }
    }
}
