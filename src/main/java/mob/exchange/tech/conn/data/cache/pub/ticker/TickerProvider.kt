/*
 * Read side of the ticker cache: lookups of one symbol or the whole map, plus streams of snapshots
 * or of one symbol's tickers.
 */
package mob.exchange.tech.conn.data.cache.pub.ticker

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker

interface TickerProvider {

    /**
     * Null when no ticker for the symbol has been stored.
     */
    fun getTicker(symbol: String): Ticker?

    fun getTickersSnapshot(): Map<String, Ticker>

    fun getTickersSnapshotObservable(): Observable<Map<String, Ticker>>

    fun subscribeToTicker(symbol: String): Observable<Ticker>

}
