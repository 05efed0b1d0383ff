/*
 * Holds one order's report fields as an immutable value, reusing the side and status enums of the
 * socket Order type.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.order

import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order

/**
 * Every property has a default, so OrderReport() alone yields a NEW buy order with empty strings.
 */
data class OrderReport(
    val id: String = "",
    val clientOrderId: String = "",
    val symbol: String = "",
    val baseCurrency: String = "",
    val quoteCurrency: String = "",
    val price: String = "",
    val volume: String = "",
    val exec: String = "",
    val side: Order.Side = Order.Side.BUY,
    val timestamp: Long = 0L,
    val date: String = "",
    val type: String = "",
    val status: Order.Status = Order.Status.NEW,
    val isMargin: Boolean = false,
    val isProgress: Boolean = false,
    val isError: Boolean = false,
    val isHistory: Boolean = false
)
