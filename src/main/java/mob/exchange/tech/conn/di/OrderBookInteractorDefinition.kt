/*
 * Builds an OrderBookInteractor around the order book repository looked up in the supplied Koin
 * scope and returns it typed as IOrderBookInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.orderbook.IOrderBookRepository
import mob.exchange.tech.conn.domain.interactors.orderbook.IOrderBookInteractor
import mob.exchange.tech.conn.domain.interactors.orderbook.OrderBookInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OrderBookInteractorDefinition: (Scope, DefinitionParameters) -> IOrderBookInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IOrderBookInteractor
    {
        return OrderBookInteractor(scope.get<IOrderBookRepository>())
    }
}
