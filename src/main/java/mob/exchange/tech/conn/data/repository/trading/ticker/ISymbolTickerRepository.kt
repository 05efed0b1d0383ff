/*
 * Contract for ticker data by symbol id: one cached ticker, a per-symbol stream whose delaySeconds
 * defaults to 1, and snapshots of all tickers as a map or list, read once or streamed.
 */
package mob.exchange.tech.conn.data.repository.trading.ticker

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker

interface ISymbolTickerRepository {

    fun getTicker(symbolId: String): Ticker?

    fun subscribeToTicker(symbolId: String, delaySeconds: Int = 1): Observable<Ticker>

    fun subscribeToTickersSnapshotMap(): Observable<Map<String, Ticker>>

    fun subscribeToTickersSnapshotList(): Observable<List<Ticker>>

    fun getTickersSnapshotList(): List<Ticker>

    fun getTickersSnapshotMap(): Map<String, Ticker>
}
