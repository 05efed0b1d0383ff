/*
 * Koin factory that builds KycVerificationViewModel from the verification interactor and the
 * shared KYC session interactor, resolved from the scope without qualifiers.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.verification.IKycVerificationInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.verification.KycVerificationViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycVerificationViewModelDefinition : Function2<Scope, DefinitionParameters, KycVerificationViewModel> {
    /**
     * KycSessionInteractor is requested as a concrete class rather than an interface. Its binding
     * must therefore be declared for that exact type.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): KycVerificationViewModel =
        KycVerificationViewModel(
            scope.get<IKycVerificationInteractor>(),
            scope.get<KycSessionInteractor>()
        )
}
