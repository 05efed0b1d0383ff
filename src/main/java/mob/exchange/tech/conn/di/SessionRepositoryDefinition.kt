/*
 * Koin definition that builds the session repository from two APIs resolved through the Koin
 * scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.SessionApi
import mob.exchange.tech.conn.data.repository.auth.session.ISessionRepository
import mob.exchange.tech.conn.data.repository.auth.session.SessionRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SessionRepositoryDefinition: (Scope, DefinitionParameters) -> ISessionRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ISessionRepository {
        // Argument order is SessionApi then AccountApi; both must be registered, or scope.get
        // throws before construction.
        return SessionRepository(scope.get<SessionApi>(), scope.get<AccountApi>())
    }
}
