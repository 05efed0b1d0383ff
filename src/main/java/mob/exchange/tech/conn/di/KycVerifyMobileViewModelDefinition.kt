/*
 * Builds a KycVerifyMobileViewModel for Koin from the scope's IKycMobileInteractor and
 * KycSessionInteractor, the same two types the input-mobile definition resolves, here passed as
 * mobileInteractor and sessionInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify.KycVerifyMobileViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycVerifyMobileViewModelDefinition : (Scope, DefinitionParameters) -> KycVerifyMobileViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        KycVerifyMobileViewModel(
            mobileInteractor = scope.get<IKycMobileInteractor>(),
            sessionInteractor = scope.get<KycSessionInteractor>()
        )
}
