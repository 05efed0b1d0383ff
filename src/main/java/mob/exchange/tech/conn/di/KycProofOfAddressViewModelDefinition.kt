/*
 * Koin factory for KycProofOfAddressViewModel. It resolves the photo interactor and the session
 * interactor from the scope and never reads the definition parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.proof_of_address.KycProofOfAddressViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycProofOfAddressViewModelDefinition : Function2<Scope, DefinitionParameters, KycProofOfAddressViewModel> {
    /**
     * This reuses the IKycPhotoInteractor type that the identity step uses. Without a qualifier,
     * both screens receive the same binding, with whatever lifetime the scope gives it.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): KycProofOfAddressViewModel =
        KycProofOfAddressViewModel(
            scope.get<IKycPhotoInteractor>(),
            scope.get<KycSessionInteractor>()
        )
}
