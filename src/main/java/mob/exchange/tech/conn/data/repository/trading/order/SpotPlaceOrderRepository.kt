/*
 * Places a spot order by sending it through TradingSubscriptionManager under a random request id.
 * It returns the provider's order-creation result stream, filtered to that id.
 */
package mob.exchange.tech.conn.data.repository.trading.order

import io.reactivex.Observable
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.order.OrderProvider
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.request.order.OrderParams
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

class SpotPlaceOrderRepository(private val orderProvider: OrderProvider) : IPlaceOrderRepository {

    override fun placeNewOrder(order: OrderParams): Observable<BaseSocketResult<Order>> {
        // "new_order_" plus 18 UUID characters gives a 28-character id.
        val randomId = "new_order_" + UUID.randomUUID().toString().substring(0, 18)
        TradingSubscriptionManager.setSpotOrder(
            params = order,
            id = randomId
        )
        // The filter runs per subscriber, with no take or replay. Every result carrying this id
        // passes, and completion is left to the provider stream.
        return orderProvider.resultForOrderCreation
            .filter { it.responseId == randomId }
    }
}
