/*
 * Koin definition that builds a LoginRepository on top of the AccountApi resolved from the calling
 * scope, and returns it as ILoginRepository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.repository.auth.login.ILoginRepository
import mob.exchange.tech.conn.data.repository.auth.login.LoginRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LoginDefinition: Function2<Scope, DefinitionParameters, ILoginRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ILoginRepository {
        // Resolution fails if the scope has no AccountApi definition.
        return LoginRepository(
            scope.get<AccountApi>()
        )
    }

}
