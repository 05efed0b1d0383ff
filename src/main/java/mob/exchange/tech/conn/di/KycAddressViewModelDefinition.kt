/*
 * Koin factory that builds KycAddressViewModel from two dependencies resolved in the supplied
 * scope. The definition parameters are not used.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.address.IKycAddressInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.steps.address.KycAddressViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycAddressViewModelDefinition : Function2<Scope, DefinitionParameters, KycAddressViewModel> {
    /**
     * Both lookups are by type only, with no qualifier, so the scope needs unqualified bindings
     * for IKycAddressInteractor and KycSessionInteractor or creation fails.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): KycAddressViewModel =
        KycAddressViewModel(
            scope.get<IKycAddressInteractor>(),
            scope.get<KycSessionInteractor>()
        )
}
