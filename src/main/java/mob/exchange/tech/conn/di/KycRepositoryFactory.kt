/*
 * Koin definition that returns a new KycRepository, built with no arguments and typed as
 * IKycRepository. Nothing is resolved from the scope when it runs.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.KycRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycRepositoryFactory : Function2<Scope, DefinitionParameters, IKycRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IKycRepository {
        return KycRepository()
    }

}
