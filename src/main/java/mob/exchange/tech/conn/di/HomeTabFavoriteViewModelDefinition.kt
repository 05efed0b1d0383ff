/*
 * Supplies Koin with a factory that resolves an ISymbolTickerRepository from the calling scope and
 * wraps it in a new HomeTabFavoriteViewModel.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.ui.fragments.home.viewmodel.HomeTabBaseViewModel
import mob.exchange.tech.conn.ui.fragments.home.viewmodel.HomeTabFavoriteViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The Function2 shape matches a Koin definition lambda, and the declared result is
 * HomeTabBaseViewModel, so consumers of this definition get only the base type.
 */
internal object HomeTabFavoriteViewModelDefinition :
    Function2<Scope, DefinitionParameters, HomeTabBaseViewModel> {
    /**
     * Bean definition behind [HomeTabFavoriteViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): HomeTabBaseViewModel =
        HomeTabFavoriteViewModel(scope.get<ISymbolTickerRepository>())
}
