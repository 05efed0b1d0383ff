/*
 * Koin definition for the password repository, wired to the AccountApi from the current scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.repository.auth.password.IPasswordRepository
import mob.exchange.tech.conn.data.repository.auth.password.PasswordRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PasswordRepositoryDefinition: (Scope, DefinitionParameters) -> IPasswordRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IPasswordRepository {
        // Resolution happens on each invoke; a missing AccountApi definition makes scope.get throw
        // here.
        return PasswordRepository(scope.get<AccountApi>())
    }
}
