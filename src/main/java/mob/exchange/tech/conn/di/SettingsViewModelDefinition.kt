/*
 * Builds a SettingsViewModel for Koin, giving it the ISessionInteractor from the scope; the
 * function-type supertype lets the object be passed wherever Koin takes a definition lambda.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingsViewModelDefinition : (Scope, DefinitionParameters) -> SettingsViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        SettingsViewModel(
            sessionInteractor = scope.get<ISessionInteractor>()
        )
}
