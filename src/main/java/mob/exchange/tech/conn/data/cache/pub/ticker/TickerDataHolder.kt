/*
 * Keeps the newest ticker per symbol, from socket messages and from a separately supplied
 * snapshot, and exposes them by lookup and by streams. handleMessage parses each message, stores
 * each ticker through handleTicker and emits it on tickerObservable, which subscribeToTicker
 * filters by symbol. handleSnapshot stores a batch the same way and then publishes the whole
 * cache. Both paths share tickersCache, where handleTicker replaces an entry only when the new
 * timestamp is strictly later.
 */
package mob.exchange.tech.conn.data.cache.pub.ticker

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.TickerWS
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.wss.response.SocketChannelMessage

class TickerDataHolder : SocketDataHolder(), TickerProvider {

    private var tickersCache: ConcurrentHashMap<String, Ticker> = ConcurrentHashMap()
    private val tickerObservable: BehaviorRelay<Pair<String, Ticker>> = BehaviorRelay.create()
    private val tickerSnapshotObservable: BehaviorRelay<Map<String, Ticker>> = BehaviorRelay.create()
    private val wssTickers: BehaviorProcessor<BaseMessageResult<Map<String, TickerWS>>> = BehaviorProcessor.create()

    override fun getTicker(symbol: String): Ticker? {
        return tickersCache[symbol]
    }

    /**
     * Returns the live cache map itself, so later writes show through in what the caller holds.
     */
    override fun getTickersSnapshot(): Map<String, Ticker> {
        return tickersCache
    }

    override fun getTickersSnapshotObservable(): Observable<Map<String, Ticker>> {
        return tickerSnapshotObservable
    }

    /**
     * The relay replays only its last pair, so a new subscriber gets an immediate value only if
     * that pair was for this symbol.
     */
    override fun subscribeToTicker(symbol: String): Observable<Ticker> {
        return tickerObservable
            .filter { it.first == symbol }
            .map { it.second }
    }

    fun handleMessage(observable: Observable<SocketChannelMessage>) {
        disposableBag.add(observable
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.computation())
            .map {
                try {
                    Gson().run { BaseMessageResult<Map<String, TickerWS>>(
                        fromJson(it.data, object : TypeToken<Map<String, TickerWS>>() {}.type),
                        fromJson(it.snapshot, object : TypeToken<Map<String, TickerWS>>() {}.type),
                        fromJson(it.update, object : TypeToken<Map<String, TickerWS>>() {}.type),
                        responseId = it.channel
                    )}
                } catch (e: Exception) {
                    BaseMessageResult<Map<String, TickerWS>>(it.channel, e)
                }
            }
            .doOnNext { result ->
                result.anyData?.forEach {
                    val symbol = it.key
                    val ticker = Ticker.fromTickerWS(it.value)
                    handleTicker(symbol, ticker)
                    // Every parsed ticker is emitted, including ones handleTicker kept out of the
                    // cache as older, so this stream can differ from getTicker.
                    tickerObservable.accept(symbol to ticker)
                }
            }
            .subscribe { wssTickers.offer(it) }
        )
    }

    fun handleSnapshot(snapshot: Map<String, Ticker>) {
        snapshot.forEach {
            handleTicker(it.key, it.value)
        }
        // Emits the cache map itself after the whole batch is stored, not a copy of the incoming
        // snapshot.
        tickerSnapshotObservable.accept(tickersCache)
    }

    // Stores the ticker only if it is newer than the cached one
    private fun handleTicker(symbol: String, ticker: Ticker) {
        try {
            val tickerCached: Ticker? = tickersCache[symbol]
            // With no cached ticker the epoch is used, so any ticker dated after it is stored.
            val tickerCachedDate = tickerCached?.timestamp?.let { Formatter.dateFormat.parse(it) } ?: Date(0)
            val tickerNewDate = Formatter.dateFormat.parse(ticker.timestamp) ?: Date()

            // before is strict, so a ticker with the same timestamp as the cached one, for example
            // both at the same second, leaves the cached one in place.
            if (tickerCachedDate.before(tickerNewDate)) {
                tickersCache[symbol] = ticker
            }
        } catch (e: Throwable) {
            // A timestamp that fails to parse is reported here and leaves the cache unchanged.
            ErrorWrapper.onError(e, "handleTickers")
        }
    }
}
