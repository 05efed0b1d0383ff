/*
 * Builds a KycInputMobileViewModel for Koin from two scope lookups, an IKycMobileInteractor and a
 * KycSessionInteractor, the latter requested by its class type rather than through an interface.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input.KycInputMobileViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycInputMobileViewModelDefinition : (Scope, DefinitionParameters) -> KycInputMobileViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        KycInputMobileViewModel(
            interactor = scope.get<IKycMobileInteractor>(),
            sessionInteractor = scope.get<KycSessionInteractor>()
        )
}
