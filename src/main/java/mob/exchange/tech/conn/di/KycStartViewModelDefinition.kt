/*
 * Builds a KycStartViewModel for Koin, resolving an IKycStartInteractor and a KycSessionInteractor
 * from the scope; the same KycSessionInteractor type is also requested by the mobile KYC view
 * model definitions.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.start.IKycStartInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.start.KycStartViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycStartViewModelDefinition : (Scope, DefinitionParameters) -> KycStartViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        KycStartViewModel(
            interactor = scope.get<IKycStartInteractor>(),
            sessionInteractor = scope.get<KycSessionInteractor>()
        )
}
