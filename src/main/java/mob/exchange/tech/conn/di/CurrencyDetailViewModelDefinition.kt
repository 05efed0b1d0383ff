/*
 * Builds a CurrencyDetailViewModel for Koin, pulling its ICurrencyDetailInteractor from the scope
 * passed in, so the view model only sees the interface and whichever implementation that scope
 * binds.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.currency.detail.ICurrencyDetailInteractor
import mob.exchange.tech.conn.ui.fragments.currency.detail.CurrencyDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CurrencyDetailViewModelDefinition : (Scope, DefinitionParameters) -> CurrencyDetailViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters) =
        CurrencyDetailViewModel(
            interactor = scope.get<ICurrencyDetailInteractor>()
        )
}
