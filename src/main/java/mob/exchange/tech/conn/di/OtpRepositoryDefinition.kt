/*
 * Koin definition that builds the OTP repository on top of the AccountApi held by Koin.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.repository.auth.otp.IOtpRepository
import mob.exchange.tech.conn.data.repository.auth.otp.OtpRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OtpRepositoryDefinition: (Scope, DefinitionParameters) -> IOtpRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IOtpRepository {
        // scope.get resolves AccountApi from Koin and throws if no definition for it is
        // registered.
        return OtpRepository(scope.get<AccountApi>())
    }
}
