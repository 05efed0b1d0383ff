/*
 * Koin definition returning a new KycPersonRepository as IKycPersonRepository, with the api
 * constructor argument taken from the scope by type rather than passed in through the definition
 * parameters.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.kyc.person.IKycPersonRepository
import mob.exchange.tech.conn.data.repository.kyc.person.KycPersonRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycPersonRepositoryFactory : Function2<Scope, DefinitionParameters, IKycPersonRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IKycPersonRepository {
        return KycPersonRepository(
            api = scope.get(),
        )
    }

}
