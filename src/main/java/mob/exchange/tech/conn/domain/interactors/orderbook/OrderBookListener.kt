/*
 * Callbacks through which the interactor delivers grouped bid and ask levels, accuracy and type
 * changes, and errors from the live update stream.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook

import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookLevel
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType

interface OrderBookListener {
    fun onOrderBookUpdate(bid: List<OrderBookLevel>, ask: List<OrderBookLevel>)
    fun onAccuracyUpdate(accuracy: OrderbookAccuracy)
    fun onTypeUpdate(type: OrderBookType)
    fun onError(throwable: Throwable)
}
