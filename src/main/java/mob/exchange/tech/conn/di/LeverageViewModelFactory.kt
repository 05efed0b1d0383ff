/*
 * Builds LeverageViewModel from two interactors, one for exchange operations and one for leverage,
 * both resolved from the same Koin scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LeverageViewModelFactory : (Scope, DefinitionParameters) -> LeverageViewModel {
    /**
     * No definition parameters are consumed, so callers need not pass any values.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LeverageViewModel =
        LeverageViewModel(
            exchangeInteractor = scope.get<IExchangeInteractor>(),
            leverageInteractor = scope.get<ILeverageInteractor>()
        )
}
