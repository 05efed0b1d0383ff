/*
 * Koin factory for KycIdentityViewModel. It pairs a photo interactor with the KYC session
 * interactor, both taken from the scope, and ignores the definition parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycIdentityViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycIdentityViewModelDefinition : Function2<Scope, DefinitionParameters, KycIdentityViewModel> {
    /**
     * IKycPhotoInteractor is resolved unqualified, the same way the proof-of-address definition
     * resolves it, so both view models receive whatever single binding the scope holds.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): KycIdentityViewModel =
        KycIdentityViewModel(
            scope.get<IKycPhotoInteractor>(),
            scope.get<KycSessionInteractor>()
        )
}
