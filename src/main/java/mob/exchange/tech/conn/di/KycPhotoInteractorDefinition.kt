/*
 * Constructs a KycPhotoInteractor from the photo, general KYC and verification repositories found
 * in the Koin scope passed to invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.domain.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.identity.KycPhotoInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycPhotoInteractorDefinition: (Scope, DefinitionParameters) -> IKycPhotoInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IKycPhotoInteractor
    {
        // Here the photo repository comes first, unlike in the other KYC definitions; each order
        // only has to match its own interactor's constructor.
        return KycPhotoInteractor(
            scope.get<IKycPhotoRepository>(),
            scope.get<IKycRepository>(),
            scope.get<IKycVerificationRepository>()
        )
    }
}
