/*
 * Places a margin order and returns its creation result. The method picks a random request id and
 * starts listening on the provider's result stream for that id. It then asks
 * TradingSubscriptionManager to send the order and returns that listening stream.
 */
package mob.exchange.tech.conn.data.repository.trading.order

import io.reactivex.Observable
import java.util.UUID
import mob.exchange.tech.conn.data.cache.trading.order.OrderProvider
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.request.order.OrderParams
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

class MarginPlaceOrderRepository(
    private val orderProvider: OrderProvider
) : IPlaceOrderRepository {

    override fun placeNewOrder(order: OrderParams): Observable<BaseSocketResult<Order>> {
        // First 24 characters of a random UUID string, with no prefix.
        val randomId = UUID.randomUUID().toString().substring(0, 24)
        // Listens before sending: a local server can answer before a later subscription would start.
        val result = orderProvider.resultForOrderCreation
            .filter { it.responseId == randomId }.take(1).replay(1).autoConnect(0)
        TradingSubscriptionManager.setMarginOrder(params = order, id = randomId)
        // replay(1) keeps the single matching result for callers who subscribe later, and take(1)
        // ends the stream after it.
        return result
    }
}
