/*
 * Builds OrderBookViewModel from a scoped order book interactor plus a freshly made
 * OrderBookMapper configured by a caller-supplied number.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.orderbook.IOrderBookInteractor
import mob.exchange.tech.conn.mappers.orderbook.OrderBookMapper
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OrderBookViewModelFactory : (Scope, DefinitionParameters) -> OrderBookViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OrderBookViewModel =
        OrderBookViewModel(
            interactor = scope.get<IOrderBookInteractor>(),
            // the first definition parameter is passed to the mapper as an int
            mapper = OrderBookMapper(parameters.component1<Number>().toInt())
        )
}
