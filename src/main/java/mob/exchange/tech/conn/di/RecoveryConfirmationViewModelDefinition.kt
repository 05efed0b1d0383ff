/*
 * Builds a RecoveryConfirmationViewModel for Koin with an IRecoveryPasswordInteractor from the
 * scope; the new-password definition resolves the same interface type, so both recovery screens go
 * through one interactor contract.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend.RecoveryConfirmationViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RecoveryConfirmationViewModelDefinition : (Scope, DefinitionParameters) -> RecoveryConfirmationViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        RecoveryConfirmationViewModel(
            interactor = scope.get<IRecoveryPasswordInteractor>()
        )
}
