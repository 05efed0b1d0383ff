/*
 * Turns raw order-book socket messages into per-symbol OrderBook objects and a stream of parsed
 * messages. Nothing flows until handleMessage is called with the channel's observable. It parses
 * each message and rebuilds or merges the book for every symbol into orderBookCache. It then
 * offers the parsed message to wssOrderBook: subscribeToOrderBook filters that stream by symbol,
 * and getOrderBook reads the cache.
 */
package mob.exchange.tech.conn.data.cache.pub.orderBook

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.OrderBookRaw
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.conn.domain.models.orderbook.OrderBook
import mob.exchange.tech.wss.response.SocketChannelMessage

class OrderBookHolder : SocketDataHolder(), OrderBookProvider {

    /**
     * Latest merged book per symbol; written only from handleMessage.
     */
    private val orderBookCache: ConcurrentHashMap<String, OrderBook> = ConcurrentHashMap()
    private val orderBookObservable: BehaviorRelay<BaseSocketResult<OrderBook>> = BehaviorRelay.create()
    private val wssOrderBook: BehaviorProcessor<BaseMessageResult<Map<String, OrderBookRaw>>> = BehaviorProcessor.create()

    /**
     * The subscription is kept in the inherited disposableBag. A parse failure becomes an error
     * result rather than ending the stream.
     */
    fun handleMessage(observable: Observable<SocketChannelMessage>) {
        disposableBag.add(observable
            .subscribeOn(Schedulers.computation())
            .map {
                try {
                    // Gson returns null for a null JSON string, so a message without a data,
                    // snapshot or update part leaves that field null.
                    Gson().run { BaseMessageResult<Map<String, OrderBookRaw>>(
                        fromJson(it.data, object : TypeToken<Map<String, OrderBookRaw>>() {}.type),
                        fromJson(it.snapshot, object : TypeToken<Map<String, OrderBookRaw>>() {}.type),
                        fromJson(it.update, object : TypeToken<Map<String, OrderBookRaw>>() {}.type),
                        responseId = it.channel
                    )}
                } catch (e: Exception) {
                    BaseMessageResult<Map<String, OrderBookRaw>>(it.channel, e)
                }
            }
            .doOnNext { result ->
                val responseId = result.responseId ?: ""
                result.anyData?.forEach {(symbol, data) ->
                    // A snapshot starts a fresh book; updates are merged into the cached one
                    val ob = if(result.snapshot == null) (orderBookCache[symbol] ?: OrderBook()) else OrderBook()
                    ob.merge(data.a, data.b)
                    // The book is emitted before the next line stores it, so a listener calling
                    // getOrderBook at that moment still sees the previous book.
                    orderBookObservable.accept(BaseSocketResult(ob))
                    orderBookCache[symbol] = ob
                }
                // Error results carry the channel as responseId, with a missing channel replaced
                // by an empty string.
                if (result.error != null)
                    orderBookObservable.accept(BaseSocketResult(error = result.error, responseId = responseId))
            }
            .subscribe{ wssOrderBook.offer(it) }
        )
    }

    override fun subscribeToOrderBook(symbol: String): Flowable<BaseMessageResult<Map<String, OrderBookRaw>>> {
        // The whole message map is passed on, not just this symbol's entry. As a
        // BehaviorProcessor, it first replays the latest message to a new subscriber if that
        // message contains the symbol. Messages without data never pass.
        return wssOrderBook
            .filter { it.anyData?.containsKey(symbol) == true }
    }

    override fun getOrderBook(symbol: String): OrderBook? {
        return orderBookCache[symbol]
    }

}
