/*
 * Serves ticker data from the TickerProvider held in PublicData. One-off reads return the
 * provider's current snapshot. Streams wrap the provider's observables and either throttle
 * per-symbol updates or start with the cached value.
 */
package mob.exchange.tech.conn.data.repository.trading.ticker

import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.cache.pub.ticker.TickerProvider
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker

class SymbolTickerRepository : ISymbolTickerRepository {

    private val tickerProvider: TickerProvider = PublicData.tickerProvider

    override fun getTickersSnapshotMap(): Map<String, Ticker> = tickerProvider.getTickersSnapshot()
    /**
     * Copies the map's values into a new list; order follows the map's iteration.
     */
    override fun getTickersSnapshotList(): List<Ticker> = getTickersSnapshotMap().values.toList()

    override fun getTicker(symbolId: String): Ticker? = tickerProvider.getTicker(symbol = symbolId)

    override fun subscribeToTicker(symbolId: String, delaySeconds: Int): Observable<Ticker> {
        val tickerObservable = tickerProvider
            .subscribeToTicker(symbol = symbolId)
        return if (delaySeconds != 0) {
            // throttleLatest emits the first ticker at once, then at most the newest one per
            // window. With delaySeconds 2 and updates every 500 ms, about one ticker goes out
            // every 2 seconds. No cached ticker is prepended on this path.
            tickerObservable.throttleLatest(delaySeconds.toLong(), TimeUnit.SECONDS)
        } else {
            // Without throttling, emit the cached ticker first when there is one
            val startTicker = getTicker(symbolId)
            if (startTicker != null) tickerObservable.startWith(startTicker) else tickerObservable
        }
    }

    /**
     * The starting list is the snapshot taken when this method is called, not at subscribe time,
     * since startWith gets an already built list.
     */
    override fun subscribeToTickersSnapshotList(): Observable<List<Ticker>> =
        tickerProvider
            .getTickersSnapshotObservable()
            .map { tickersMap -> tickersMap.values.toList() }
            .startWith(getTickersSnapshotList())

    /**
     * No starting value is added, so the first item comes from the provider's snapshot observable.
     */
    override fun subscribeToTickersSnapshotMap(): Observable<Map<String, Ticker>> =
        tickerProvider
            .getTickersSnapshotObservable()
}
