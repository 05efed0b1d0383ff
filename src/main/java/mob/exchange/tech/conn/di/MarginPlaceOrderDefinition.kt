/*
 * Koin definition that creates a MarginPlaceOrderRepository bound to the margin orders data from
 * TradingData, and exposes it as IPlaceOrderRepository.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.repository.trading.order.IPlaceOrderRepository
import mob.exchange.tech.conn.data.repository.trading.order.MarginPlaceOrderRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MarginPlaceOrderDefinition : Function2<Scope, DefinitionParameters, IPlaceOrderRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IPlaceOrderRepository {
        // This has the same shape as the spot and futures order definitions and differs only in
        // which TradingData orders getter it passes.
        return MarginPlaceOrderRepository(
            TradingData.getMarginOrdersData()
        )
    }

}
