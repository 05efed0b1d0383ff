/*
 * Koin definition that wires a FuturesPlaceOrderRepository to the futures orders data held by
 * TradingData, and returns it behind IPlaceOrderRepository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.trading.order.FuturesPlaceOrderRepository
import mob.exchange.tech.conn.data.repository.trading.order.IPlaceOrderRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FuturesPlaceOrderDefinition : Function2<Scope, DefinitionParameters, IPlaceOrderRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IPlaceOrderRepository {
        // The orders data comes from the TradingData object, not from the Koin scope, and is
        // fetched each time this definition runs.
        return FuturesPlaceOrderRepository(
            TradingData.getFuturesOrdersData()
        )
    }

}
