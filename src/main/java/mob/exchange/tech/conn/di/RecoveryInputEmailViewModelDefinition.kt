/*
 * Creates a RecoveryInputEmailViewModel by resolving an IRecoveryPasswordInteractor from the Koin
 * scope given to invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email.RecoveryInputEmailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This interactor type is the only one among these definitions tied to password recovery;
 * scope.get throws if no definition for it can be resolved from the scope.
 */
internal object RecoveryInputEmailViewModelDefinition :
    Function2<Scope, DefinitionParameters, RecoveryInputEmailViewModel> {
    /**
     * Bean definition behind [RecoveryInputEmailViewModel]
     */
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): RecoveryInputEmailViewModel =
        RecoveryInputEmailViewModel(scope.get<IRecoveryPasswordInteractor>())
}
