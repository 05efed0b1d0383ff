/*
 * Creates a HomeTabViewModel on demand, pulling its ISymbolTickerRepository from the Koin scope
 * passed to invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.ui.fragments.home.viewmodel.HomeTabBaseViewModel
import mob.exchange.tech.conn.ui.fragments.home.viewmodel.HomeTabViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Exposed as HomeTabBaseViewModel like the favorite-tab definition, so both produce the same
 * declared type and differ only in the subclass constructed.
 */
internal object HomeTabViewModelDefinition : Function2<Scope, DefinitionParameters, HomeTabBaseViewModel> {
    /**
     * Bean definition behind [HomeTabViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): HomeTabBaseViewModel =
        HomeTabViewModel(scope.get<ISymbolTickerRepository>())
}
