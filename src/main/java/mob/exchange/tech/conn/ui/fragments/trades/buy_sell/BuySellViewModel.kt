/*
 * Holds the state of a buy/sell order form for one symbol. User input goes to the buy-sell
 * interactor, and its recalculated price, amount, total, balance, percent and fees come back to
 * the UI as LiveData. Order placement goes through a separate place-order interactor, whose
 * results arrive as one-time events or as an error action. The calls follow a set order: setup
 * fixes the symbol and currencies, start subscribes both listeners and restores stored values, and
 * stop unsubscribes both. Interactor callbacks turn empty strings into the placeholder before
 * publishing them.
 */
package mob.exchange.tech.conn.ui.fragments.trades.buy_sell

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.math.BigDecimal
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor
import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.domain.models.order.PlaceOrderError
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.Utils

/**
 * Placeholder shown wherever a listener reports an empty value, so a price of "" is published as
 * "--".
 */
const val NOT_CALCULATED_NUMBER = "--"

class BuySellViewModel(
    private val buySellInteractor: IBuySellInteractor,
    private val placeOrderInteractor: IPlaceOrderInteractor,
) : ViewModel() {
    private val priceData = MutableLiveData<String>()
    private val amountData = MutableLiveData<String>()
    private val totalData = MutableLiveData<String>()
    private val balanceData = MutableLiveData<String>()
    private val takerCommission = MutableLiveData<Commission>()
    private val makerCommission = MutableLiveData<Commission>()
    private val priceAvailabilityData = MutableLiveData<Boolean>()
    private val stopPriceVisibilityData = MutableLiveData<Boolean>()

    private val percentData = MutableLiveData<Int>()

    private val error = MutableLiveData<Action>()
    private val createdOrder = MutableLiveData<OneTimeData<Order>>()
    private val orderError = MutableLiveData<OneTimeData<PlaceOrderError>>()

    /**
     * Stays empty until setup runs, and start checks it so that nothing subscribes before a symbol
     * is known.
     */
    var symbolId: String = ""
        private set
    var isBuyOperation: Boolean = false
        private set
    var baseCurrency: String = ""
        private set
    var quoteCurrency: String = ""
        private set

    /**
     * Set to the quote currency passed through Formatter.removePerp when the interactor reports
     * the balance in quote currency, otherwise to the base currency. It is recomputed by both
     * setup and changeSide.
     */
    var balanceCurrency: String = ""
        private set

    /**
     * Looked up in Utils.baseCurrencies by quote currency, and empty when there is no entry.
     */
    var placedOrderCurrency: String = ""
        private set

    /**
     * Number of digits after the dot in the symbol's quantity increment, or null when the
     * interactor has no symbol.
     */
    var amountAccuracy: Int? = null

    var orderType: OrderTypeSettings = OrderTypeSettings()
        private set

    /**
     * Read from Settings on every access, not cached.
     */
    val userIsLogged: Boolean get() = Settings.isLogin()

    val marketPrice: LiveData<String> get() = priceData
    val amount: LiveData<String> get() = amountData
    val total: LiveData<String> get() = totalData
    val balance: LiveData<String> get() = balanceData
    val taker: LiveData<Commission> get() = takerCommission
    val maker: LiveData<Commission> get() = makerCommission
    val percent: LiveData<Int> get() = percentData
    val priceAvailability: LiveData<Boolean> get() = priceAvailabilityData
    val stopPriceVisibility: LiveData<Boolean> get() = stopPriceVisibilityData

    fun getCreatedOrder(): LiveData<OneTimeData<Order>> = createdOrder
    fun getOrderError(): LiveData<OneTimeData<PlaceOrderError>> = orderError

    fun getError(): LiveData<Action> = error

    val isFuturesSymbol: Boolean get() = Formatter.isPerp(symbolId)

    /**
     * The interactor's stored input is reset only when the symbol differs, so calling setup again
     * for the same symbol keeps what was entered.
     */
    fun setup(symbolId: String, isBuyOperation: Boolean) {
        if (this.symbolId != symbolId) {
            buySellInteractor.reset()
        }

        this.symbolId = symbolId
        this.isBuyOperation = isBuyOperation

        buySellInteractor.setup(symbolId, isBuyOperation)

        val symbol = buySellInteractor.getSymbol()
        baseCurrency = symbol?.baseCurrencyName ?: ""
        quoteCurrency = symbol?.quoteCurrencyName ?: ""

        balanceCurrency = when {
            buySellInteractor.balanceInQuoteCurrency() -> Formatter.removePerp(quoteCurrency)
            else -> baseCurrency
        }

        placedOrderCurrency = Utils.baseCurrencies[quoteCurrency] ?: ""

        // The BigDecimal is built from the increment's string form, so its scale follows the
        // printed digits.
        amountAccuracy = symbol?.let {
            Formatter.getNumberAfterDot(BigDecimal(it.quantityIncrement.toString()))
        }
    }

    /**
     * Keeps the symbol and the entered values, and only recomputes balanceCurrency because the
     * interactor may now report the balance in the other currency.
     */
    fun changeSide(isBuyOperation: Boolean) {
        this.isBuyOperation = isBuyOperation

        buySellInteractor.changeSide(isBuyOperation)

        balanceCurrency = when {
            buySellInteractor.balanceInQuoteCurrency() -> Formatter.removePerp(quoteCurrency)
            else -> baseCurrency
        }
    }

    /**
     * Writes the interactor's stored values directly, without the "--" substitution the listeners
     * apply; a null percent becomes 0.
     */
    fun restore() {
        priceData.value = buySellInteractor.getCurrentPrice()
        amountData.value = buySellInteractor.getAmount()
        totalData.value = buySellInteractor.getTotal()
        percentData.value = buySellInteractor.getPercent() ?: 0
    }

    /**
     * Does nothing until setup has set a symbol.
     */
    fun start() {
        if (symbolId.isNotBlank()) {
            subscribeToBuySellCalculation()
            subscribeToOrderPlacing()

            restore()
        }
    }

    /**
     * Undoes both subscriptions made in start, so the listeners stop writing to this ViewModel's
     * LiveData.
     */
    fun stop() {
        buySellInteractor.unsubscribe()
        placeOrderInteractor.unsubscribe()
    }

    fun setPrice(price: String) = buySellInteractor.setLimitPrice(price)

    fun setAmount(amount: String) = buySellInteractor.setAmount(amount)

    fun setTotal(total: String) = buySellInteractor.setTotal(total)

    /**
     * Stores a copy, so the instance passed in is not the one used later in placeOrder.
     */
    fun setOrderType(orderType: OrderTypeSettings) {
        this.orderType = orderType.copy()

        // MARKET and STOP_MARKET count as market types, while STOP_MARKET and STOP_LIMIT count as
        // stop types. STOP_MARKET therefore sets both flags, which disables the price input and
        // shows the stop price.
        val isMarketType = orderType.type == Order.Type.MARKET || orderType.type == Order.Type.STOP_MARKET
        val isStopType = orderType.type == Order.Type.STOP_MARKET || orderType.type == Order.Type.STOP_LIMIT

        // The maker fee is cleared to an empty Commission for market types; other types keep the
        // last value until onMakerFeeChanged reports a new one.
        if (isMarketType) {
            makerCommission.value = Commission()
        }

        priceAvailabilityData.value = !isMarketType
        stopPriceVisibilityData.value = isStopType

        buySellInteractor.setMarketType(isMarketType)
    }

    fun onPercentClicked(percent: Int) {
        buySellInteractor.setPercent(percent)
    }

    /**
     * Sends an analytics event naming the side, then places the order with the stored symbol and
     * order type. The outcome arrives through the listener from subscribeToOrderPlacing, not as a
     * return value.
     */
    fun buySellIsClicked(price: String, stopPrice: String, amount: String) {
        val side: Order.Side
        if (isBuyOperation) {
            AnalyticsManager.sendEvent(
                AnalyticsManager.Event.ExchangeMarginPlaceOrder,
                AnalyticsManager.BuySellParams.BUY.value,
            )
            side = Order.Side.BUY
        } else {
            AnalyticsManager.sendEvent(
                AnalyticsManager.Event.ExchangeMarginPlaceOrder,
                AnalyticsManager.BuySellParams.SELL.value,
            )
            side = Order.Side.SELL
        }
        placeOrderInteractor.placeOrder(side, symbolId, price, stopPrice, amount, orderType)
    }

    fun getCurrentMarketPrice(): String = buySellInteractor.getMarketPrice()

    /**
     * The callbacks assign LiveData.value, which must happen on the main thread, so the interactor
     * has to invoke them there.
     */
    private fun subscribeToBuySellCalculation() {
        buySellInteractor.subscribe(object : IBuySellInteractor.BuySellListener {
            override fun onPriceChanged(price: String) {
                priceData.value = price.ifEmpty { NOT_CALCULATED_NUMBER }
            }

            override fun onAmountChanged(amount: String) {
                amountData.value = amount.ifEmpty { NOT_CALCULATED_NUMBER }
            }

            override fun onBalanceChanged(balance: String) {
                balanceData.value = balance.ifEmpty { NOT_CALCULATED_NUMBER }
            }

            override fun onTotalChanged(total: String) {
                totalData.value = total.ifEmpty { NOT_CALCULATED_NUMBER }
            }

            // A null percent is shown as 0, the same as in restore.
            override fun onPercentChanged(percent: Int?) {
                percentData.value = percent ?: 0
            }

            override fun onTakerFeeChange(percent: String, fee: String) {
                takerCommission.value = Commission(percent.ifEmpty { NOT_CALCULATED_NUMBER }, fee.ifEmpty { NOT_CALCULATED_NUMBER })
            }

            override fun onMakerFeeChanged(percent: String, fee: String) {
                makerCommission.value = Commission(percent.ifEmpty { NOT_CALCULATED_NUMBER }, fee.ifEmpty { NOT_CALCULATED_NUMBER })
            }

            // Raises the general error action for the UI and passes the throwable to ErrorWrapper.
            override fun onError(error: Throwable) {
                this@BuySellViewModel.error.value = Action(true)

                ErrorWrapper.onError(error)
            }
        })
    }

    private fun subscribeToOrderPlacing() {
        placeOrderInteractor.subscribe(object : IPlaceOrderInteractor.PlaceOrderListener {
            override fun onOrderPlaced(order: Order) {
                createdOrder.value = OneTimeData(order)
            }

            // The two arguments are handled independently. A throwable raises the general error
            // action, and a PlaceOrderError becomes a one-time orderError event; both can fire
            // together, and nothing happens when both are null.
            override fun onError(throwable: Throwable?, error: PlaceOrderError?) {
                throwable?.let {
                    this@BuySellViewModel.error.value = Action(true)

                    ErrorWrapper.onError(it)
                }
                error?.let {
                    orderError.value = OneTimeData(it)
                }
            }
        })
    }
}
