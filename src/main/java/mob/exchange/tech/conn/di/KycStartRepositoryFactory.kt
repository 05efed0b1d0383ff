/*
 * Koin definition for IKycStartRepository: each invoke builds a KycStartRepository around the api
 * instance that the scope resolves for the constructor's declared parameter type.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.kyc.start.IKycStartRepository
import mob.exchange.tech.conn.data.repository.kyc.start.KycStartRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycStartRepositoryFactory : Function2<Scope, DefinitionParameters, IKycStartRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IKycStartRepository {
        return KycStartRepository(
            api = scope.get(),
        )
    }

}
