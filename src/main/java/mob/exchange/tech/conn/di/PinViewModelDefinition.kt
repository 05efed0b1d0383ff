/*
 * Builds a PinViewModel for Koin, handing it the ISessionInteractor resolved from the scope, the
 * same interface type the settings screen's definition requests.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PinViewModelDefinition : (Scope, DefinitionParameters) -> PinViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        PinViewModel(
            sessionInteractor = scope.get<ISessionInteractor>()
        )
}
