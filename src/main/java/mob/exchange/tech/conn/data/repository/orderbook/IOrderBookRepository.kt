/*
 * Contract for order book access: a display type and accuracy setting, symbol lookup, a snapshot
 * trimmed to limitSize entries per side, and a stream of such snapshots.
 */
package mob.exchange.tech.conn.data.repository.orderbook

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.domain.models.orderbook.PairAskBid

interface IOrderBookRepository {
    var accuracy: OrderbookAccuracy
    var type: OrderBookType
    fun getSymbol(symbolId: String): SymbolResponse?
    fun getOrderBook(symbolId: String, limitSize: Int): PairAskBid<AskBid>
    fun subscribeToOrderBook(symbolId: String, limitSize: Int): Observable<PairAskBid<AskBid>>
}
