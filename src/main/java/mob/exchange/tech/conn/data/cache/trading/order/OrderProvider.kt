/*
 * Read-only view of the order cache: the current orders by id, a replaying stream of the whole
 * list, and streams for the results of getting, creating, changing and cancelling orders.
 */
package mob.exchange.tech.conn.data.cache.trading.order

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

interface OrderProvider {
    val orders: Map<Long, Order>
    val orderObservable: Observable<BaseSocketResult<List<Order>>>
    val resultForOrdersGetting: Observable<BaseSocketResult<List<Order>>>
    val resultForOrderCreation: Observable<BaseSocketResult<Order>>
    val resultForOrderChanging: Observable<BaseSocketResult<Order>>
    val resultForOrderCancel: Observable<BaseSocketResult<Order>>
}
