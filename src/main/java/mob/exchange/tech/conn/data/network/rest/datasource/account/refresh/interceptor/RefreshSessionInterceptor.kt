/*
 * Sends each request with the API key and token headers, then handles session errors: a 421
 * refreshes the tokens and retries once, and a 401 logs the user out. intercept stores the chain,
 * request and response in fields that repeatRequestAfterRefresh later reads, so intercept must set
 * them first. Requests whose encoded path contains any entry of ignorePathList get their first
 * response unchanged.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.interceptor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.data.network.rest.datasource.account.executor.IRequestExecutor
import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.SessionApi
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshRequest
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RefreshSessionInterceptor(
    private val refreshApi: SessionApi,
    private val requestExecutor: IRequestExecutor,
    private val ignorePathList: List<String>
) : SessionInterceptor(requestExecutor) {

    /**
     * These fields are per-call state, so calls through one instance are handled one at a time
     * to keep them from being shared.
     */
    private lateinit var chain: Interceptor.Chain
    private lateinit var initialRequest: Request
    private lateinit var initialResponse: Response

    @Synchronized
    override fun intercept(chain: Interceptor.Chain): Response {
        this.chain = chain
        initialRequest = buildRequest(chain.request())
        initialResponse = requestExecutor.execute(chain, initialRequest)

        // This check runs after the request is sent, so ignored paths still get the headers but
        // never trigger a refresh or logout. Matching is by substring, so an entry "/session"
        // matches "/api/session/refresh".
        if (ignorePathList.any { initialRequest.url.encodedPath.contains(it) })
            return initialResponse

        when (initialResponse.code) {
            // If the refresh answers anything but 200, no retry happens and the original 421
            // response is returned.
            421 -> repeatRequestAfterRefresh()?.let { initialResponse = it }
            401 -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationTokenIsInvalid)
                logout()
            }
        }

        return initialResponse
    }

    // Refreshes the session tokens and repeats the initial request once with the new token
    private fun repeatRequestAfterRefresh(): Response? {
        val refreshResponse = runBlocking {
            refreshApi.refreshToken(
                RefreshRequest(Settings.getSession())
            )
        }
        var result: Response? = null
        when (refreshResponse.code()) {
            200 -> {
                // A missing body stores empty strings as the new token and session.
                Settings.setAccessToken(refreshResponse.body()?.access_token ?: "")
                Settings.setSession(refreshResponse.body()?.session ?: "")
                // The first response is closed before the retry so its connection is released.
                // Passing true for forceChangeHeader replaces the old Authorization value with the
                // new token.
                initialResponse.close()
                result = requestExecutor.execute(chain, buildRequest(initialRequest, true))
                if (result.code == 421)
                    logout()
            }
            420 -> logout()
        }
        return result
    }

    private fun logout() {
        runBlocking(Dispatchers.Main) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationSessionIsExpired)
            SharedActions.logout()
        }
    }
}
