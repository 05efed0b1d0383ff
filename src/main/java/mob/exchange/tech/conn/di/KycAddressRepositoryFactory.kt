/*
 * Koin definition for IKycAddressRepository: invoke resolves the api dependency from the scope,
 * inferring its type from the KycAddressRepository constructor, and wraps it in a new repository
 * instance.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.kyc.address.IKycAddressRepository
import mob.exchange.tech.conn.data.repository.kyc.address.KycAddressRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycAddressRepositoryFactory : Function2<Scope, DefinitionParameters, IKycAddressRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IKycAddressRepository {
        return KycAddressRepository(
            api = scope.get(),
        )
    }

}
