/*
 * Builds a ChangePasswordViewModel for Koin by resolving its IChangePasswordInteractor from the
 * given scope; the object has the (Scope, DefinitionParameters) function shape Koin expects of a
 * definition.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.password.change.IChangePasswordInteractor
import mob.exchange.tech.conn.ui.fragments.auth.password.change.ChangePasswordViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChangePasswordViewModelDefinition : (Scope, DefinitionParameters) -> ChangePasswordViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        ChangePasswordViewModel(
            interactor = scope.get<IChangePasswordInteractor>()
        )
}
