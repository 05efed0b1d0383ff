/*
 * Serves order book snapshots from the public data provider, trimmed to a requested depth, and
 * keeps the display type in preferences. The stream reuses getOrderBook, so both the snapshot and
 * the stream read the provider's current book.
 */
package mob.exchange.tech.conn.data.repository.orderbook

import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.domain.models.orderbook.PairAskBid

class OrderBookRepository(private val preference: PreferencesManager) : IOrderBookRepository {

    /**
     * Kept only in memory, so each new repository starts with the default accuracy.
     */
    override var accuracy = OrderbookAccuracy()

    override fun getSymbol(symbolId: String): SymbolResponse? = RXCache.getSymbol(symbolId)

    override fun getOrderBook(symbolId: String, limitSize: Int): PairAskBid<AskBid> {
        var asks = listOf<AskBid>()
        var bids = listOf<AskBid>()
        val book = PublicData.orderBookProvider.getOrderBook(symbolId)
        // With no book for the symbol, both sides stay empty lists rather than null.
        if (book != null) {
            asks = book.getAskList(limitSize)
            bids = book.getBidList(limitSize)
        }
        return PairAskBid(bid = bids, ask = asks)
    }

    override fun subscribeToOrderBook(symbolId: String, limitSize: Int): Observable<PairAskBid<AskBid>> {
        return PublicData.orderBookProvider
            .subscribeToOrderBook(symbolId)
            .sample(1, TimeUnit.SECONDS)
            .map { this.getOrderBook(symbolId, limitSize) }
            .toObservable()
    }

    override var type: OrderBookType
        set(value) {
            preference.orderBookType = value.name
        }
        get() {
            return try {
                OrderBookType.valueOf(preference.orderBookType)
            } catch (exception: IllegalArgumentException) {
                preference.orderBookType = OrderBookType.AMOUNT.name
                OrderBookType.AMOUNT
            }
        }
}
