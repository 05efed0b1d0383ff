package mob.exchange.tech.conn.data.repository.trading.order

import io.reactivex.Observable
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.order.OrderProvider
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.request.order.OrderParams
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

class FuturesPlaceOrderRepository(private val orderProvider: OrderProvider) : IPlaceOrderRepository {

    override fun placeNewOrder(order: OrderParams): Observable<BaseSocketResult<Order>> {
        // The id is "new_order_" plus 18 UUID characters, 28 in all, and it is the key that
        // matches the reply to this request.
        val randomId = "new_order_" + UUID.randomUUID().toString().substring(0, 18)
        // The request is sent when placeNewOrder is called, not when the stream is subscribed.
        // Listens before sending: a local server can answer before a later subscription would start.
        val result = orderProvider.resultForOrderCreation
            .filter { it.responseId == randomId }.take(1).replay(1).autoConnect(0)
        TradingSubscriptionManager.setFuturesOrder(
            params = order,
            id = randomId
        )
        // Only replies carrying this request's id pass. A reply that arrives before the caller
        // subscribes is missed if the stream does not replay.
        return result
    }
}
