/*
 * Assembles a KycAddressInteractor from three KYC repositories taken from the given Koin scope,
 * doing nothing beyond the lookups.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.address.IKycAddressRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.interactors.kyc.address.IKycAddressInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.address.KycAddressInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycAddressInteractorDefinition: (Scope, DefinitionParameters) -> IKycAddressInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IKycAddressInteractor
    {
        // Each lookup is resolved by its type, but the values reach the constructor by position,
        // so this order must match the parameters of KycAddressInteractor.
        return KycAddressInteractor(
            scope.get<IKycRepository>(),
            scope.get<IKycAddressRepository>(),
            scope.get<IKycVerificationRepository>()
        )
    }
}
