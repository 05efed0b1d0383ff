/*
 * Parses trade messages from a socket stream, caches a trade list per symbol and republishes each
 * parsed result. handleMessage decodes the data, snapshot and update payloads on the computation
 * scheduler, rebuilds the cached list for each symbol in the result, then offers the whole result
 * to wssTrades. subscribeToTrades and getTrades only see data once handleMessage has been given a
 * stream.
 */
package mob.exchange.tech.conn.data.cache.pub.trades

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.wss.response.SocketChannelMessage

class TradesHolder : SocketDataHolder(), TradesProvider {

    /**
     * Each entry is replaced with a new list rather than changed in place, so a list already
     * returned by getTrades is not altered by later messages.
     */
    private val tradesCache = ConcurrentHashMap<String, MutableList<Trade>>()
    private val tradesObservable = BehaviorRelay.create<BaseSocketResult<List<Trade>>>()
    private val wssTrades = BehaviorProcessor.create<BaseMessageResult<Map<String, List<Trade>>>>()

    fun handleMessage(observable: Observable<SocketChannelMessage>) {
        disposableBag.add(
            observable
                .subscribeOn(Schedulers.computation())
                .map {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        BaseMessageResult<Map<String, List<Trade>>>(
                            Gson().fromJson(it.data, object : TypeToken<Map<String, List<Trade>>>() {}.type),
                            Gson().fromJson(it.snapshot, object : TypeToken<Map<String, List<Trade>>>() {}.type),
                            Gson().fromJson(it.update, object : TypeToken<Map<String, List<Trade>>>() {}.type),
                            null,
                            it.channel
                        )
                    } catch (e: Exception) {
                        // Catching here turns a JSON failure into a result built from the channel
                        // and the exception, so the stream keeps running instead of ending with an
                        // error.
                        BaseMessageResult(it.channel, e)
                    }
                }
                .doOnNext { result ->
                    val responseId = result.responseId ?: ""

                    // a snapshot replaces the cached trades, updates are appended
                    result.anyData?.entries?.forEach { (symbol, trades) ->
                        val list = if (result.snapshot != null) {
                            mutableListOf()
                        } else {
                            // Updates append to a copy of the list already cached for the symbol;
                            // the first update seen for a symbol starts an empty one.
                            tradesCache[symbol]?.toMutableList() ?: mutableListOf()
                        }
                        // For example, with [t1, t2] cached for a symbol, an update carrying [t3]
                        // stores [t1, t2, t3], while a snapshot carrying [t4] stores just [t4].
                        list.addAll(trades)
                        tradesCache[symbol] = list

                        tradesObservable.accept(BaseSocketResult(value = list))
                    }

                    // Error results are pushed after any trade lists, with an empty response id
                    // when none came with the message.
                    if (result.error != null)
                        tradesObservable.accept(
                            BaseSocketResult(
                                error = result.error,
                                responseId = responseId
                            )
                        )
                }
                .subscribe {
                    // BehaviorProcessor.offer emits only when every subscriber has outstanding
                    // demand; otherwise it returns false without emitting.
                    wssTrades.offer(it)
                }
        )
    }

    /**
     * Results without data, parse errors included, are dropped because a null anyData compares as
     * false here.
     */
    override fun subscribeToTrades(symbol: String): Flowable<BaseMessageResult<Map<String, List<Trade>>>> =
        wssTrades.filter { it.anyData?.containsKey(symbol) == true }

    override fun getTrades(symbol: String): MutableList<Trade>? =
        tradesCache[symbol]
}
