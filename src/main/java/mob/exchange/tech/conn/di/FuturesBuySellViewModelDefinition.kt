/*
 * Koin factory for the futures variant of BuySellViewModel. Each call builds a new instance from
 * two interactors looked up in the given scope under futures qualifiers. The definition parameters
 * are never read.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor
import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The Function2<Scope, DefinitionParameters, T> shape matches a Koin definition lambda, so this
 * object can be registered directly as one.
 */
internal object FuturesBuySellViewModelDefinition : Function2<Scope, DefinitionParameters, BuySellViewModel> {
    /**
     * Both lookups are qualified by name. Scope.get fails unless bindings were registered under
     * the FUTURES names of BuySellInteractorTag (its value) and PlaceOrderInteractorTag (its tag).
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): BuySellViewModel =
        BuySellViewModel(
            scope.get<IBuySellInteractor>(named(BuySellInteractorTag.FUTURES.value)),
            scope.get<IPlaceOrderInteractor>(named(PlaceOrderInteractorTag.FUTURES.tag))
        )
}
