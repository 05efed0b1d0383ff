/*
 * Holds the order-entry settings for a new order, defaulting to a limit GTC order without
 * post-only and an expiry taken from CalendarUtils.roundUpToNextThirtyMinutes when each instance
 * is built.
 */
package mob.exchange.tech.conn.domain.models.order

import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.utils.date.CalendarUtils

data class OrderTypeSettings(
    val type: Order.Type = Order.Type.LIMIT,
    val timeInForce: Order.TimeInForce = Order.TimeInForce.GTC,
    val postOnly: Boolean = false,
    val expireTime: Long = CalendarUtils.roundUpToNextThirtyMinutes().time
) {


    /**
     * True for both plain and stop market types.
     */
    fun isMarket() = type == Order.Type.MARKET || type == Order.Type.STOP_MARKET
}
