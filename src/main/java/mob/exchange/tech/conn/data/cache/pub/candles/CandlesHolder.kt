/*
 * Candle channel messages are parsed with Gson, merged into a cache keyed by symbol and then
 * period, and republished. In handleMessage, a snapshot replaces a symbol's list and an update
 * patches or extends it. Each merged list, or a parse error, goes to candlesObservable. The parsed
 * message is then offered to wssCandles, which subscribeToCandles filters, while getCandles reads
 * the cache directly.
 */
package mob.exchange.tech.conn.data.cache.pub.candles

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.Candle
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.wss.response.SocketChannelMessage

internal class CandlesHolder : SocketDataHolder(), CandlesProvider {
    /**
     * Each stored list is replaced by a newly built one per message and is not edited after being
     * stored.
     */
    private val candlesCache = ConcurrentHashMap<String, HashMap<String, MutableList<Candle>>>()
    private val candlesObservable = BehaviorRelay.create<BaseSocketResult<List<Candle>>>()
    private val wssCandles = BehaviorProcessor.create<BaseMessageResult<Map<String, List<Candle>>>>()

    fun handleMessage(observable: Observable<SocketChannelMessage>) {
        this.disposableBag.add(
            observable
                .subscribeOn(Schedulers.computation())
                .map { socketChannelMessage ->
                    try {
                        // Gson returns null for a null JSON string, so absent data, snapshot or
                        // update fields stay null; an exception in any of the three parses turns
                        // the whole message into the error result below.
                        BaseMessageResult<Map<String, List<Candle>>>(
                            data = Gson().fromJson(
                                socketChannelMessage.data,
                                object : TypeToken<Map<String, List<Candle>>>() {}.type
                            ),
                            snapshot = Gson().fromJson(
                                socketChannelMessage.snapshot,
                                object : TypeToken<Map<String, List<Candle>>>() {}.type
                            ),
                            update = Gson().fromJson(
                                socketChannelMessage.update,
                                object : TypeToken<Map<String, List<Candle>>>() {}.type
                            ),
                            responseId = socketChannelMessage.channel
                        )
                    } catch (e: Exception) {
                        BaseMessageResult(
                            responseId = socketChannelMessage.channel,
                            error = e
                        )
                    }
                }.doOnNext {

                    (it.anyData)?.forEach { (ticker, candlesList) ->

                        val period = getPeriod(it)

                        val tickerCandlesMapWithPeriod = candlesCache[ticker] ?: hashMapOf()
                        // An update works on a copy of the cached list, so lists already returned
                        // by getCandles stay unchanged; a snapshot starts empty and drops the old
                        // candles.
                        val listOfCandles = if (it.snapshot != null) mutableListOf() else {
                            tickerCandlesMapWithPeriod[period]?.toMutableList() ?: mutableListOf()
                        }

                        val iter = listOfCandles.listIterator(listOfCandles.size)

                        var index = -1

                        // Search from the end for a cached candle with the newest incoming timestamp
                        while (iter.hasPrevious()) {
                            val candle = iter.previous()
                            // An empty incoming list never matches a cached candle.
                            if (candle.timestamp == candlesList.lastOrNull()?.timestamp) {
                                // After previous(), nextIndex() is the position of the candle just
                                // returned, e.g. cached timestamps [t1, t2, t3] and an incoming
                                // last of t2 give index 1.
                                index = iter.nextIndex()
                                break
                            }
                        }

                        if (it.snapshot != null) {
                            listOfCandles.addAll(candlesList)
                        } else {
                            // Only the incoming last candle replaces the match and earlier
                            // incoming candles are dropped, so cached [t1, t2, t3] with incoming
                            // [t2, t3'] becomes [t1, t2, t3'].
                            if (listOfCandles.isNotEmpty() && index != -1) {
                                listOfCandles[index] = candlesList.last()
                            } else {
                                if (listOfCandles.isNotEmpty() && candlesList.lastOrNull()?.timestamp == listOfCandles.last().timestamp) {
                                    listOfCandles[listOfCandles.lastIndex] = candlesList.last()
                                } else {
                                    // Without a timestamp match all incoming candles are appended,
                                    // e.g. cached [t1, t2] plus [t3] gives [t1, t2, t3]; an empty
                                    // incoming list adds nothing but is still stored and
                                    // published.
                                    listOfCandles.addAll(candlesList)
                                }
                            }
                        }

                        tickerCandlesMapWithPeriod[period] = listOfCandles

                        candlesCache[ticker] = tickerCandlesMapWithPeriod

                        // Emitted once per symbol in the message, with that symbol's merged list
                        // for this period.
                        candlesObservable.accept(
                            BaseSocketResult(
                                value = listOfCandles
                            )
                        )
                    }

                    // The parsed message is still offered to wssCandles after the error reaches
                    // the relay.
                    if (it.error != null) {
                        candlesObservable.accept(BaseSocketResult(
                            error = it.error,
                            responseId = it.responseId
                        ))
                    }
                }.subscribe {
                    wssCandles.offer(it)
                }
        )
    }

    override fun subscribeToCandles(
        symbol: String,
        period: String
    ): Flowable<BaseMessageResult<Map<String, List<Candle>>>> {
        // The processor replays its latest message to a new subscriber, which passes only if it
        // matches this symbol and period.
        return wssCandles.filter {
            it.anyData?.containsKey(symbol) == true && getPeriod(it) == period
        }
    }

    override fun getCandles(symbol: String, period: String): List<Candle>? {
        return candlesCache[symbol]?.get(period)
    }

    /**
     * For a responseId of "a/b/c" this yields "c"; a null responseId yields an empty string, used
     * as the period key.
     */
    private fun getPeriod(it: BaseMessageResult<Map<String, List<Candle>>>) =
        (it.responseId ?: "").split("/").last()
}
