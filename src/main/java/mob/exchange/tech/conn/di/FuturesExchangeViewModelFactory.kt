/*
 * Assembles FuturesExchangeViewModel from six dependencies resolved from one Koin scope: exchange,
 * leverage, currency detail and futures info interactors, the config repository and the
 * preferences manager.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.domain.interactors.currency.detail.ICurrencyDetailInteractor
import mob.exchange.tech.conn.domain.interactors.futuresInfo.IFuturesInfoInteractor
import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import mob.exchange.tech.conn.ui.fragments.trades.futures.FuturesExchangeViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FuturesExchangeViewModelFactory : (Scope, DefinitionParameters) -> FuturesExchangeViewModel {
    /**
     * Each dependency is looked up in argument order; if any one has no definition reachable from
     * this scope, the whole construction fails and no view model is produced. The definition
     * parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FuturesExchangeViewModel =
        FuturesExchangeViewModel(
            interactor = scope.get<IExchangeInteractor>(),
            leverageInteractor = scope.get<ILeverageInteractor>(),
            currencyDetailInteractor = scope.get<ICurrencyDetailInteractor>(),
            futuresInfoInteractor = scope.get<IFuturesInfoInteractor>(),
            configRepository = scope.get<IConfigRepository>(),
            prefs = scope.get<PreferencesManager>()
        )
}
