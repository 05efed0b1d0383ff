/*
 * Builds a SelectMarginViewModel for Koin by resolving IMarginPairsInteractor from the supplied
 * scope without a qualifier, so it receives the unnamed binding of that interface.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.margin.select.IMarginPairsInteractor
import mob.exchange.tech.conn.ui.fragments.margin.select_margin.SelectMarginViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SelectMarginViewModelDefinition : (Scope, DefinitionParameters) -> SelectMarginViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        SelectMarginViewModel(
            interactor = scope.get<IMarginPairsInteractor>()
        )
}
