/*
 * Sends session calls through SessionApi or AccountApi, using the stored session, access token or
 * public key read from Settings.
 */
package mob.exchange.tech.conn.data.repository.auth.session

import java.net.HttpURLConnection

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.SessionApi
import mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.delete.DeleteApiKeysRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshResponse
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.utils.extensions.toBearerToken

class SessionRepository(
    val sessionApi: SessionApi,
    val accountApi: AccountApi
) : ISessionRepository {

    /**
     * Returns Retrofit's body, which is null for a non-2xx response or an empty body; exceptions
     * from the call are not caught here and reach the caller.
     */
    override suspend fun refresh(): RefreshResponse? = sessionApi.refreshToken(RefreshRequest(Settings.getSession())).body()

    override suspend fun revoke(): Boolean {
        // The access token goes through toBearerToken before it is sent. Only a 200 returns true,
        // so a 204 would count as failure.
        val revokeResponse = sessionApi.revoke(Settings.getAccessToken().toBearerToken())
        return (revokeResponse.code() == HttpURLConnection.HTTP_OK)
    }

    override suspend fun deleteKeys(): Boolean {
        val deleteResponse = accountApi.deleteApiKeys(DeleteApiKeysRequest(Settings.publicKey()))
        return deleteResponse.code() == HttpURLConnection.HTTP_OK
    }
}
