/*
 * Declares suspending session operations: a token refresh with a nullable result, and revocation
 * and key deletion returning success flags.
 */
package mob.exchange.tech.conn.data.repository.auth.session

import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshResponse

interface ISessionRepository {
    suspend fun refresh(): RefreshResponse?
    suspend fun revoke(): Boolean
    suspend fun deleteKeys(): Boolean
}
