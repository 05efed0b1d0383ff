/*
 * Supplies Koin with an IKycVerificationRepository by constructing a KycVerificationRepository and
 * passing it the api resolved from the current scope. Whether callers share one instance depends
 * on how this definition is registered.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.KycVerificationRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycVerificationRepositoryFactory : Function2<Scope, DefinitionParameters, IKycVerificationRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IKycVerificationRepository {
        return KycVerificationRepository(
            api = scope.get(),
        )
    }

}
