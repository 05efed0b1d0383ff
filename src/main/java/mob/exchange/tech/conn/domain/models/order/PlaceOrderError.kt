/*
 * Records a failed order placement as the order's side and type plus one Error reason, several of
 * which separate an empty field from an invalid one.
 */
package mob.exchange.tech.conn.domain.models.order

import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order

data class PlaceOrderError(
    val side: Order.Side,
    val type: Order.Type,
    val error: Error
) {

    enum class Error {
        AUTHORIZATION,
        AMOUNT,
        AMOUNT_IS_EMPTY,
        STOP_PRICE,
        STOP_PRICE_IS_EMPTY,
        PRICE,
        PRICE_IS_EMPTY,
        ACTION_IS_FORBIDDEN,
        INSUFFICIENT_FUNDS,
        LIMIT_EXCEEDED,
        OTHER
    }
}
