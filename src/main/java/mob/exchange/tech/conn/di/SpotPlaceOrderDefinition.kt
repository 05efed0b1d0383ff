/*
 * Koin definition that builds a SpotPlaceOrderRepository around the spot orders data from
 * TradingData, and returns it as IPlaceOrderRepository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.trading.order.IPlaceOrderRepository
import mob.exchange.tech.conn.data.repository.trading.order.SpotPlaceOrderRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SpotPlaceOrderDefinition : Function2<Scope, DefinitionParameters, IPlaceOrderRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IPlaceOrderRepository {
        // The orders data bypasses Koin and is read from TradingData when the definition runs.
        return SpotPlaceOrderRepository(
            TradingData.getSpotOrdersData()
        )
    }

}
