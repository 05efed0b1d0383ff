/*
 * Groups raw bid and ask lists from the repository into price levels at the current accuracy and
 * delivers them to one listener on the Android main thread. Live listening emits a stored snapshot
 * first, then socket updates, and recomputes the allowed accuracy range on each. Accuracy and type
 * are kept in the repository, so changing either one regroups the stored book at once. Set the
 * symbol and listener before starting.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.data.repository.orderbook.IOrderBookRepository
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderBookLevelCalculation
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookLevel
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.domain.models.orderbook.PairAskBid

class OrderBookInteractor(val repository: IOrderBookRepository) : IOrderBookInteractor {
    private var listener: OrderBookListener? = null
    /**
     * Read when listening starts and on each regrouping, so changing it leaves a stream that is
     * already running unchanged.
     */
    private var askBidLimitSize = ASK_BID_LIMIT_SIZE
    /**
     * Cleared rather than disposed on stop, so a later start can add to it again.
     */
    private var disposableBag = CompositeDisposable()
    private var symbolId: String = ""

    override fun setSymbolId(symbolId: String) {
        this.symbolId = symbolId
        setAccuracy(OrderbookAccuracy())
    }

    override fun addListener(listener: OrderBookListener?) {
        this.listener = listener
    }

    override fun startOrderBookUpdateListening() {
        // The snapshot inside Observable.just is read here on the calling thread and emitted 100
        // ms later, ahead of the socket updates. Each item is grouped on a computation thread with
        // the accuracy in effect at that moment.
        val disposable = repository.subscribeToOrderBook(this.symbolId, askBidLimitSize)
            .subscribeOn(Schedulers.computation())
            .startWith(
                Observable.just(
                    repository.getOrderBook(
                        this.symbolId,
                        askBidLimitSize
                    )
                )
                    .subscribeOn(Schedulers.computation())
                    .delay(100, TimeUnit.MILLISECONDS)
            )
            .map { getOrderBook(it, getAccuracy()) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The listener learns of a new accuracy before it receives levels grouped with it.
                if (it.accuracyIsChanged) listener?.onAccuracyUpdate(repository.accuracy)
                listener?.onOrderBookUpdate(it.bid, it.ask)
            }, {
                listener?.onError(it)
            })
        disposableBag.add(disposable)
    }

    override fun stopOrderBookUpdateListening() {
        disposableBag.clear()
        // Nulling the listener stops later setType calls or accuracy steps from reaching the old
        // one.
        this.listener = null
    }

    override fun getSymbol(): SymbolResponse? {
        return repository.getSymbol(this.symbolId)
    }

    override fun setAccuracy(accuracy: OrderbookAccuracy) {
        repository.accuracy = accuracy
    }

    override fun getAccuracy(): OrderbookAccuracy {
        return repository.accuracy
    }

    /**
     * Raises current by one when canPlus allows, e.g. 2 becomes 3 while min and max are kept, then
     * notifies the listener and regroups the stored book. Otherwise it returns false and changes
     * nothing.
     */
    override fun increaseAccuracy(): Boolean {
        val accuracy = repository.accuracy
        var decimals = accuracy.current
        val canPlus = accuracy.canPlus()
        if (canPlus) {
            val newAccuracy = OrderbookAccuracy(
                ++decimals,
                accuracy.min,
                accuracy.max
            )
            repository.accuracy = newAccuracy
            listener?.onAccuracyUpdate(newAccuracy)
            recalculateLevels()
        }
        return canPlus
    }

    /**
     * Same as increaseAccuracy, but lowers current by one when canMinus allows.
     */
    override fun decreaseAccuracy(): Boolean {
        val accuracy = repository.accuracy
        var decimals = accuracy.current
        val canMinus = accuracy.canMinus()
        if (canMinus) {
            val newAccuracy = OrderbookAccuracy(
                --decimals,
                accuracy.min,
                accuracy.max
            )
            repository.accuracy = newAccuracy
            listener?.onAccuracyUpdate(newAccuracy)
            recalculateLevels()
        }
        return canMinus
    }

    override fun setType(type: OrderBookType) {
        repository.type = type
        listener?.onTypeUpdate(type)
        recalculateLevels()
    }

    override fun getType(): OrderBookType {
        return repository.type
    }

    override fun setAskBidLimitSize(limit: Int) {
        askBidLimitSize = limit
    }

    /**
     * Пересчитываем уровни по текущим данным ордербука из репозитория
     * */
    private fun recalculateLevels() {
        // Single.just reads the stored book synchronously on the caller; only the grouping runs on
        // a computation thread.
        val disposable = Single.just(
            repository.getOrderBook(
                this.symbolId,
                askBidLimitSize
            )
        )
            .subscribeOn(Schedulers.computation())
            .map { getOrderBook(it, getAccuracy()) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it ->
                if (it.accuracyIsChanged) listener?.onAccuracyUpdate(repository.accuracy)
                listener?.onOrderBookUpdate(it.bid, it.ask)
            }
            )
        disposableBag.add(disposable)
    }


    private fun getOrderBook(askBid: PairAskBid<AskBid>, accuracy: OrderbookAccuracy): OrderBook {
        System.currentTimeMillis()
        val (bid, ask) = askBid.bid to askBid.ask

        // If both sides are empty, the result is empty with no accuracy change, and the stored
        // accuracy is left untouched.
        if (bid.isEmpty() && ask.isEmpty()) return OrderBook()

        val calculatedAccuracy = OrderBookLevelCalculation.calculateMinMaxAccuracy(ask, bid)
        val min = calculatedAccuracy.first
        val max = calculatedAccuracy.second
        var current = accuracy.current
        val accuracyIsChanged: Boolean

        // A default accuracy takes the computed max as its current value.
        if (accuracy.currencyIsDefault()) current = max

        // Example: a stored min 0, max 4, current 4 against a computed min 0, max 4 means no
        // change. A computed max of 5 instead stores a fresh accuracy and flags the change.
        if (min == accuracy.min && max == accuracy.max && current == accuracy.current) {
            accuracyIsChanged = false
        } else {
            repository.accuracy = (
                OrderbookAccuracy(
                    current = current,
                    min = min,
                    max = max
                )
            )

            // When called with getAccuracy(), this is the repository's former object; updating it
            // in place makes the grouping below use the new values.
            accuracy.min = min
            accuracy.max = max
            accuracy.current = current
            accuracyIsChanged = true
        }

        val bidLevels = OrderBookLevelCalculation.groupBid(bid, accuracy)
        val askLevels = OrderBookLevelCalculation.groupAsk(ask, accuracy)

        return OrderBook(bidLevels, askLevels, accuracyIsChanged)
    }

    /**
     * The defaults describe an empty book with no accuracy change.
     */
    private class OrderBook(
        val bid: List<OrderBookLevel> = arrayListOf(),
        val ask: List<OrderBookLevel> = arrayListOf(),
        val accuracyIsChanged: Boolean = false
    )
}
