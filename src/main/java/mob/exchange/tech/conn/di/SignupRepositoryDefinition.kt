/*
 * Koin definition for the signup repository, built on the AccountApi resolved from the scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.repository.auth.signup.ISignupRepository
import mob.exchange.tech.conn.data.repository.auth.signup.SignupRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SignupRepositoryDefinition: (Scope, DefinitionParameters) -> ISignupRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ISignupRepository {
        // scope.get throws if AccountApi has no Koin definition, so that API must be registered
        // first.
        return SignupRepository(scope.get<AccountApi>())
    }
}
