/*
 * Declares the suspending session operations: refreshing tokens, logging out, and checking whether
 * a user is logged in.
 */
package mob.exchange.tech.conn.domain.interactors.auth.session

import mob.exchange.tech.conn.domain.models.auth.session.RefreshSessionResult

interface ISessionInteractor {

    suspend fun refresh() : RefreshSessionResult

    suspend fun logout() : Boolean

    suspend fun userIsLogged() : Boolean
}
