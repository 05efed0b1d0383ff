/*
 * Builds a RecoveryNewPasswordViewModel for Koin, passing the IRecoveryPasswordInteractor looked
 * up in the scope; the lookup runs on every invoke call, so each new view model gets whatever the
 * scope returns at that time.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.new_password.RecoveryNewPasswordViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RecoveryNewPasswordViewModelDefinition : (Scope, DefinitionParameters) -> RecoveryNewPasswordViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        RecoveryNewPasswordViewModel(
            interactor = scope.get<IRecoveryPasswordInteractor>()
        )
}
