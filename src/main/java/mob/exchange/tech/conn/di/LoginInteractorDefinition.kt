/*
 * Creates a LoginInteractor that pairs the login repository with a socket login listener, both
 * resolved from the Koin scope handed to invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.sockets.datasource.SocketLoginListener
import mob.exchange.tech.conn.data.repository.auth.login.ILoginRepository
import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.interactors.auth.login.LoginInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginInteractorDefinition: (Scope, DefinitionParameters) -> ILoginInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ILoginInteractor
    {
        // The listener comes from the same scope as the repository, so the interactor gets
        // whichever instance that scope provides.
        return LoginInteractor(
            scope.get<ILoginRepository>(),
            scope.get<SocketLoginListener>()
        )
    }
}
