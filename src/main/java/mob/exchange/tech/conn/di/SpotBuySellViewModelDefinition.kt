/*
 * Koin factory for the spot variant of BuySellViewModel. It resolves the buy/sell and place-order
 * interactors registered under SPOT names.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor
import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object SpotBuySellViewModelDefinition : Function2<Scope, DefinitionParameters, BuySellViewModel> {
    /**
     * This one uses a block body with return instead of an expression body; the result is the
     * same. Missing SPOT-named bindings make the lookups fail.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): BuySellViewModel {
        return BuySellViewModel(
            scope.get<IBuySellInteractor>(named(BuySellInteractorTag.SPOT.value)),
            scope.get<IPlaceOrderInteractor>(named(PlaceOrderInteractorTag.SPOT.tag))
        )
    }
}
