/*
 * Koin factory that creates MarginExchangeViewModel around a single exchange interactor resolved
 * from the scope. The definition parameters are ignored.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import mob.exchange.tech.conn.ui.fragments.trades.margin.MarginExchangeViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MarginExchangeViewModelDefinition : Function2<Scope, DefinitionParameters, MarginExchangeViewModel> {
    /**
     * IExchangeInteractor is looked up by type alone. An unqualified binding for it must be
     * available in the scope, or construction fails.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): MarginExchangeViewModel =
        MarginExchangeViewModel(
            scope.get<IExchangeInteractor>()
        )
}
