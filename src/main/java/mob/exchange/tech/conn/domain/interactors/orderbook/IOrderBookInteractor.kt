/*
 * Declares what a screen can do with an order book: pick a symbol, start or stop live updates for
 * one listener, and read or step the grouping accuracy, the book type and the depth limit.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook

import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType

interface IOrderBookInteractor {
    fun setSymbolId(symbolId: String)

    fun addListener(listener: OrderBookListener?)

    fun startOrderBookUpdateListening()

    fun stopOrderBookUpdateListening()

    fun getSymbol(): SymbolResponse?

    fun setAccuracy(accuracy: OrderbookAccuracy)

    fun getAccuracy(): OrderbookAccuracy

    fun increaseAccuracy(): Boolean

    fun decreaseAccuracy(): Boolean

    fun setType(type: OrderBookType)

    fun getType(): OrderBookType

    fun setAskBidLimitSize(limit: Int)
}
