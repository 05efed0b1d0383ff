/*
 * Creates the session interactor for Koin. It resolves the session repository from the supplied
 * scope and passes it to a new SessionInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.session.ISessionRepository
import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.domain.interactors.auth.session.SessionInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SessionInteractorDefinition : Function2<Scope, DefinitionParameters, ISessionInteractor> {
    /**
     * Params is ignored, and ISessionRepository must be resolvable from this scope.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): ISessionInteractor {
        return SessionInteractor(
            scope.get<ISessionRepository>(),
        )
    }
}
