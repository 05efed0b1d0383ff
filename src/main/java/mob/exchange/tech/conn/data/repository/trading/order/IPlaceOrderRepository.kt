/*
 * Contract for placing an order and getting back an Observable of its socket result; the spot,
 * margin and futures repositories each implement it.
 */
package mob.exchange.tech.conn.data.repository.trading.order

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.request.order.OrderParams
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

interface IPlaceOrderRepository {

    fun placeNewOrder(order: OrderParams): Observable<BaseSocketResult<Order>>
}
