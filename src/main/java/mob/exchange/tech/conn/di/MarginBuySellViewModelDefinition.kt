/*
 * Koin factory for the margin variant of BuySellViewModel. It takes the same constructor as the
 * spot and futures definitions but resolves interactors registered under margin qualifiers.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor
import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * This object is typed as a Koin definition function. The registration code can pass it wherever a
 * Scope-plus-parameters factory is expected.
 */
internal object MarginBuySellViewModelDefinition : Function2<Scope, DefinitionParameters, BuySellViewModel> {
    /**
     * Only the qualifier names differ from the other buy/sell definitions. If a MARGIN-named
     * binding is missing for either interface, lookup fails instead of falling back to an
     * unqualified one.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): BuySellViewModel =
        BuySellViewModel(
            scope.get<IBuySellInteractor>(named(BuySellInteractorTag.MARGIN.value)),
            scope.get<IPlaceOrderInteractor>(named(PlaceOrderInteractorTag.MARGIN.tag))
        )
}
