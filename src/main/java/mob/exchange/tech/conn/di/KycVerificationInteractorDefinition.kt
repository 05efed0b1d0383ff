/*
 * Produces a KycVerificationInteractor from the verification, photo and general KYC repositories
 * in the Koin scope. These are the same three types the photo interactor definition resolves,
 * passed in a different order.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.interactors.kyc.verification.IKycVerificationInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.verification.KycVerificationInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycVerificationInteractorDefinition: (Scope, DefinitionParameters) -> IKycVerificationInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IKycVerificationInteractor
    {
        // If any of the three types is not registered, Koin throws at this call rather than later,
        // when the interactor is used.
        return KycVerificationInteractor(
            scope.get<IKycVerificationRepository>(),
            scope.get<IKycPhotoRepository>(),
            scope.get<IKycRepository>()
        )
    }
}
