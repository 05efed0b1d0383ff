/*
 * Koin factory that constructs KycPersonViewModel from the person-step interactor and the session
 * interactor, both looked up in the scope. The definition parameters are unused.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.person.IKycPersonInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.steps.person.KycPersonViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycPersonViewModelDefinition : Function2<Scope, DefinitionParameters, KycPersonViewModel> {
    /**
     * Both gets are unqualified type lookups, so each type needs one default binding in the scope.
     * The trailing comma after the last argument has no effect.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): KycPersonViewModel =
        KycPersonViewModel(
            scope.get<IKycPersonInteractor>(),
            scope.get<KycSessionInteractor>(),
        )
}
