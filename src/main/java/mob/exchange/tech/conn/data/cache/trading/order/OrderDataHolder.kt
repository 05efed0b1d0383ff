/*
 * Keeps an in-memory cache of orders keyed by id, fills it from socket notifications, and
 * republishes it to observers. A snapshot stream rebuilds the whole cache, and a report stream
 * inserts or replaces one order. After each change, the full list goes to a replaying relay.
 * Responses to getting, creating, cancelling and changing orders are forwarded through the
 * inherited handleIncomeResponse to their own non-replaying relays. restore empties the cache and
 * publishes an empty list.
 */
package mob.exchange.tech.conn.data.cache.trading.order

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.wss.response.SocketNotification
import mob.exchange.tech.wss.response.SocketResponse

class OrderDataHolder : SocketDataHolder(), OrderProvider {

    /**
     * Cache keyed by order id, so a later order with the same id overwrites the earlier entry. It
     * is concurrent because subscription callbacks write to it while callers may read it through
     * orders.
     */
    private val _orders = ConcurrentHashMap<Long, Order>()
    /**
     * BehaviorRelay replays the latest list to each new subscriber, so late observers get the
     * current cache at once.
     */
    private val _orderObservable = BehaviorRelay.create<BaseSocketResult<List<Order>>>()
    /**
     * PublishRelays deliver a response only to subscribers already present when it arrives;
     * nothing is replayed.
     */
    private val _resultForOrdersGetting = PublishRelay.create<BaseSocketResult<List<Order>>>()
    private val _resultForOrderCreation = PublishRelay.create<BaseSocketResult<Order>>()
    private val _resultForOrderCancellation = PublishRelay.create<BaseSocketResult<Order>>()
    private val _resultForOrderChanging = PublishRelay.create<BaseSocketResult<Order>>()

    /**
     * Exposes the live map rather than a copy, so readers see later updates.
     */
    override val orders: Map<Long, Order> get() = _orders
    override val orderObservable: Observable<BaseSocketResult<List<Order>>> get() = _orderObservable
    override val resultForOrdersGetting: Observable<BaseSocketResult<List<Order>>> get() = _resultForOrdersGetting
    override val resultForOrderCreation: Observable<BaseSocketResult<Order>> get() = _resultForOrderCreation
    override val resultForOrderCancel: Observable<BaseSocketResult<Order>> get() = _resultForOrderCancellation
    override val resultForOrderChanging: Observable<BaseSocketResult<Order>> get() = _resultForOrderChanging

    fun handleSnapshot(
        snapshot: Observable<SocketNotification>,
    ) {
        disposableBag.add(
            snapshot
                .subscribeOn(Schedulers.computation())
                .map { notification: SocketNotification ->
                    try {
                        @Suppress("BlockingMethodInNonBlockingContext")
                        BaseSocketResult<ArrayList<Order>>(
                            value = Gson().fromJson<ArrayList<Order>>(
                                notification.params,
                                object : TypeToken<ArrayList<Order>>() {}.type
                            ),
                        )
                    } catch (e: Exception) {
                        // Catching here turns a parse failure into a result item instead of an
                        // onError, which would end the subscription and drop every later snapshot.
                        BaseSocketResult<ArrayList<Order>>(notification.method, e)
                    }
                }
                .subscribe { result: BaseSocketResult<ArrayList<Order>> ->
                    result.value?.let {
                        // A snapshot replaces the cache wholesale: if id 3 is cached and the
                        // snapshot holds ids 1 and 2, the cache ends with exactly 1 and 2.
                        _orders.clear()
                        for (order in it) {
                            _orders[order.id] = order
                        }
                        // Publishes a copied list, so later writes to the map do not change what
                        // subscribers already received.
                        _orderObservable.accept(
                            BaseSocketResult(
                                value = ArrayList(_orders.values),
                            )
                        )
                    }
                    // On a parse failure the existing cache is kept and re-sent together with the
                    // error.
                    result.error?.let {
                        _orderObservable.accept(
                            BaseSocketResult(
                                value = ArrayList(_orders.values),
                                error = it,
                            )
                        )
                    }
                }
        )
    }

    fun handleReport(
        report: Observable<SocketNotification>
    ) {
        disposableBag.add(
            report
                .subscribeOn(Schedulers.computation())
                .map { notification: SocketNotification ->
                    try {
                        @Suppress("BlockingMethodInNonBlockingContext")
                        BaseSocketResult<Order>(
                            value = Gson().fromJson<Order>(
                                notification.params,
                                object : TypeToken<Order>() {}.type
                            ),
                        )
                    } catch (e: Exception) {
                        // As in handleSnapshot, a parse failure becomes a result item so the
                        // report stream keeps running.
                        BaseSocketResult<Order>(notification.method, e)
                    }
                }
                .subscribe { result: BaseSocketResult<Order> ->
                    result.value?.let {
                        // Upsert: a report for cached id 2 replaces only entry 2, and a report for
                        // an unknown id adds a new entry.
                        _orders[it.id] = it
                        _orderObservable.accept(
                            BaseSocketResult(
                                value = ArrayList(_orders.values),
                            )
                        )
                    }
                    // Unlike the snapshot path, a failed report emits the error with no order
                    // list.
                    result.error?.let {
                        _orderObservable.accept(
                            BaseSocketResult(
                                error = it,
                            )
                        )
                    }
                }
        )
    }

    fun handleOrderGetting(
        orderGettingMethod: Observable<SocketResponse>,
    ) {
        // Each response stream is passed to the inherited handler together with the relay that
        // backs the matching public result stream.
        handleIncomeResponse(orderGettingMethod, _resultForOrdersGetting)
    }

    fun handleOrderCreation(
        orderCreation: Observable<SocketResponse>,
    ) {
        handleIncomeResponse(orderCreation, _resultForOrderCreation)
    }

    fun handleOrderCancellation(
        orderCancellation: Observable<SocketResponse>,
    ) {
        handleIncomeResponse(orderCancellation, _resultForOrderCancellation)
    }

    fun handleOrderChanging(
        orderChanging: Observable<SocketResponse>,
    ) {
        handleIncomeResponse(orderChanging, _resultForOrderChanging)
    }

    /**
     * Clears the cache and emits an empty list, so the replaying relay stops handing old orders to
     * new subscribers.
     */
    fun restore() {
        _orders.clear()

        _orderObservable.accept(
            BaseSocketResult(
                value = emptyList(),
            )
        )
    }
}
