/*
 * Connects the order book interactor to LiveData that the screen observes. Setting symbolId passes
 * it to the interactor and reads the base and fee currency names from the interactor's symbol.
 * start attaches a listener and begins updates. The listener maps each bid/ask update with the
 * current type into UI rows, and copies accuracy, type and error callbacks into their LiveData.
 * Accuracy and type methods only call the interactor, so the screen sees their results only
 * through those listener callbacks.
 */
package mob.exchange.tech.conn.ui.fragments.orderbook

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import mob.exchange.tech.conn.domain.interactors.orderbook.IOrderBookInteractor
import mob.exchange.tech.conn.domain.interactors.orderbook.OrderBookListener
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookLevel
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.domain.models.orderbook.PairAskBid
import mob.exchange.tech.conn.mappers.orderbook.OrderBookMapper
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

class OrderBookViewModel(
    private val interactor: IOrderBookInteractor,
    private val mapper: OrderBookMapper
) :
    ViewModel() {

    private var currentJob: Job? = null
    /**
     * The property setter compiles to a JVM method named setSymbolId, so JvmName gives this
     * function a different name to avoid a signature clash.
     */
    @JvmName("setSymbolIdFn") fun setSymbolId(value: String) { symbolId = value }
    var symbolId: String = ""
        set(value) {
            field = value
            interactor.setSymbolId(field)
            // If the interactor has no symbol, baseCurrency becomes an empty string.
            baseCurrency = interactor.getSymbol()?.baseCurrencyName.orEmpty()
            // The quote currency name goes through Formatter.removePerp, and is empty when there
            // is no symbol.
            feeCurrency = interactor.getSymbol()?.quoteCurrencyName?.let { Formatter.removePerp(it) }.orEmpty()
        }
    var baseCurrency = ""
    var feeCurrency = ""

    private val orderBookData = MutableLiveData<PairAskBid<AskBidUIWithOffset>>()
    /**
     * Lazy, so the interactor is first asked for its accuracy when this LiveData is first used.
     */
    private val accuracyData by lazy { MutableLiveData(interactor.getAccuracy()) }
    private val typeData by lazy { MutableLiveData(interactor.getType()) }

    private val errorData = MutableLiveData<Action>()

    private val orderBookListener = object : OrderBookListener {
        override fun onOrderBookUpdate(bid: List<OrderBookLevel>, ask: List<OrderBookLevel>) {
            // If typeData holds no value, the update is dropped instead of being mapped.
            val type = typeData.value ?: return
            val data: PairAskBid<AskBidUIWithOffset> = mapper.map(bid, ask, type)
            // LiveData's value setter must run on the main thread, unlike the postValue used in
            // onError.
            orderBookData.value = data
        }

        override fun onAccuracyUpdate(accuracy: OrderbookAccuracy) {
            accuracyData.value = accuracy
        }

        override fun onTypeUpdate(type: OrderBookType) {
            typeData.value = type
        }

        override fun onError(error: Throwable) {
            ErrorWrapper.onError(error)
            // Each error posts a new Action, so observers are notified once per error.
            errorData.postValue(Action(true))
        }
    }

    val accuracy: LiveData<OrderbookAccuracy> get() = accuracyData
    val orderBook: LiveData<PairAskBid<AskBidUIWithOffset>> get() = orderBookData
    val type: LiveData<OrderBookType> get() = typeData
    val error: LiveData<Action> get() = errorData

    fun start() {
        // Calling stop first keeps a repeated start from registering the listener or starting
        // updates twice.
        stop()
        interactor.addListener(orderBookListener)
        interactor.startOrderBookUpdateListening()
        interactor.setType(interactor.getType())
    }

    fun stop() {
        currentJob?.cancel()
        // Passing null to addListener is how the listener is detached.
        interactor.addListener(null)
        interactor.stopOrderBookUpdateListening()
    }

    fun plusAccuracy() {
        currentJob?.cancel()
        interactor.increaseAccuracy()
    }

    fun minusAccuracy() {
        currentJob?.cancel()
        interactor.decreaseAccuracy()
    }

    fun setOrderBookType(type: OrderBookType) {
        currentJob?.cancel()
        interactor.setType(type)
    }
}
